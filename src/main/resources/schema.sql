create table if not exists ext_resource (
	id varchar(64) primary key,
	category varchar(255),
	version int,
	uploadtime timestamp,
	status varchar(1),
	isdeploy varchar(1),
	flowxml clob,
	flowimg blob
);
