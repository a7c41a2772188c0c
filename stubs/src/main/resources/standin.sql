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

-- Custom procedures given at the start, as the table function PROC(name, inputs...).
create alias PROC for 'com.telrator.standin.StandInServer.proc';

-- Sample order lines, and ORDERS: the lines whose key is in InMemKeyTable's set at that moment.
create table ORDER_LINES (ORDER_KEY varchar not null, LINE_NO int not null, ITEM varchar);
insert into ORDER_LINES values ('k1', 1, 'pen'), ('k1', 2, 'ink'), ('k2', 1, 'paper'), ('k3', 1, 'stapler');
create force view ORDERS as
	select * from ORDER_LINES where ORDER_KEY in (select KEY_VAL from PROC('InMemKeyTable', null, null));
