create table if not exists api_config (
	apiname varchar(50) not null primary key,
	apiquery text,
	apiparams varchar(500),
	apisection varchar(50),
	inactive varchar(1) default '0',
	createdate date, createtime time, createuser varchar(50),
	editdate date, edittime time, edituser varchar(50)
);
create table if not exists tusertoken (
	useruuid varchar(50) not null primary key,
	userid varchar(50),
	createdate date, createtime time, createmillis bigint,
	expiredate date, expiretime time, expiretimes bigint,
	site varchar(50), code varchar(50), state varchar(50), nonce varchar(50),
	authtoken varchar(350),
	prime varchar(1000), generator varchar(1000), privatekey varchar(1000),
	publickey varchar(1000), sharedkey varchar(1000), otherkey varchar(1000),
	tokentype varchar(1), tokenstatus varchar(1), factorcode varchar(50),
	outdate date, outtime time, accesscontents text
);
create table if not exists tuserlog (
	seqno bigint, curtime datetime(3),
	useralias varchar(50), userid varchar(50), site varchar(50),
	progid varchar(50), handler varchar(50), action varchar(50), remark text, token varchar(350),
	address varchar(100), paths varchar(500), headers text, requests text, contents text
);
create table if not exists tusergrp (
	userid varchar(50) not null,
	groupname varchar(50) not null,
	primary key (userid, groupname)
);
create table if not exists tpperm (
	groupid varchar(50) not null,
	progid varchar(50) not null,
	permname varchar(50) not null,
	permvalue varchar(10),
	primary key (groupid, progid, permname)
);
create table if not exists tconstant (
	typeid varchar(50) not null primary key,
	nameen varchar(100),
	nameth varchar(100),
	inactive varchar(1) default '0'
);
