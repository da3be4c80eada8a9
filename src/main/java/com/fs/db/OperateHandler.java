/*
 * Adds no behaviour of its own: each of its five constructors forwards its arguments to the
 * BaseHandler constructor with the same parameters, so it inherits every handler method unchanged.
 */
package com.fs.db;

import com.fs.api.interfaces.TokenKeyable;
import com.fs.db.interfaces.ModelInterface;

import services.moleculer.service.Service;

public class OperateHandler extends BaseHandler {

	public OperateHandler() {
		super();
	}

	public OperateHandler(ModelInterface model) {
		super(model);
	}

	public OperateHandler(Service service) {
		super(service);
	}

	public OperateHandler(Service service, ModelInterface model) {
		super(service, model);
	}

	public OperateHandler(Service service, ModelInterface model, TokenKeyable token) {
		super(service, model, token);
	}

}
