/*
 * A serializable key and value pair with Lombok getters, equality and constructor.
 */
package com.fs.db.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class TKeyPair<T> implements Serializable {

	private String key;

	private T value;

}
