-- Run by the stand-in server at its start: the server's system tables, with a sample data source ds1.

create table ALL_RESOURCES (
	RESOURCE_NAME varchar not null,
	RESOURCE_TYPE varchar not null,
	RESOURCE_SUBTYPE varchar,
	PARENT_PATH varchar not null,
	TARGET_PATH varchar,
	SQL_TEXT varchar
);

create view ALL_PROCEDURES as
	select RESOURCE_NAME PROCEDURE_NAME, PARENT_PATH from ALL_RESOURCES
	where RESOURCE_TYPE = 'PROCEDURE' or (RESOURCE_TYPE = 'LINK' and RESOURCE_SUBTYPE = 'PROCEDURE');

create view ALL_CATALOGS as
	select RESOURCE_NAME CATALOG_NAME, PARENT_PATH from ALL_RESOURCES where RESOURCE_SUBTYPE = 'CATALOG_CONTAINER';

insert into ALL_RESOURCES (RESOURCE_NAME, RESOURCE_TYPE, RESOURCE_SUBTYPE, PARENT_PATH, TARGET_PATH) values
	('shared', 'CONTAINER', 'FOLDER_CONTAINER', '', null),
	('views', 'CONTAINER', 'FOLDER_CONTAINER', '/shared', null),
	('ds1', 'DATA_SOURCE', 'RELATIONAL_DATA_SOURCE', '/services/databases', null),
	('sales', 'CONTAINER', 'SCHEMA_CONTAINER', '/services/databases/ds1', null),
	('orders', 'LINK', 'TABLE', '/services/databases/ds1/sales', '/shared/sources/sales/orders'),
	('customers', 'LINK', 'TABLE', '/services/databases/ds1/sales', '/shared/sources/sales/customers'),
	('getOrders', 'LINK', 'PROCEDURE', '/services/databases/ds1/sales', '/shared/sources/sales/getOrders');
