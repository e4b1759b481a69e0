create database if not exists backend;
create user if not exists 'backend'@'localhost' identified by 'backend';
grant all on backend.* to 'backend'@'localhost';
use backend;
create table if not exists Heart_Beat (
	CODE varchar(64) primary key,
	IP varchar(64),
	TIME datetime
);
