-- Tables of the sqlmq message queue (MySQL / MariaDB).

create table if not exists s_sqlmq_info (
    UID_ bigint not null auto_increment primary key,
    UUID_ varchar(36) not null,
    queue_ varchar(100) not null default '',
    queue_class_ varchar(100) not null default '',
    group_code_ varchar(36) not null default '',
    level_ int not null default 0,
    max_level_ int not null default 0,
    execution_sequence_ int not null default 0,
    sequence_num_ int not null default 0,
    master_ tinyint(1) not null default 0,
    message_ longtext,
    options_ text,
    order_ varchar(100),
    status_ int not null default 0,
    consume_times_ int not null default 0,
    delayTime_ int not null default 0,
    show_time_ datetime,
    service_ int not null default 0,
    product_ varchar(50) not null default '',
    industry_ varchar(50) not null default '',
    remark_ text,
    version_ int not null default 0,
    create_user_ varchar(50) not null default '',
    create_time_ datetime,
    update_time_ datetime,
    key (UUID_),
    key (group_code_, level_)
);

create table if not exists s_sqlmq_group (
    UID_ bigint not null auto_increment primary key,
    group_code_ varchar(36) not null,
    project_ varchar(100) not null default '',
    sub_item_ varchar(50),
    total_ int not null default 0,
    done_num_ int not null default 0,
    start_time_ datetime,
    stop_time_ datetime,
    create_corp_ varchar(50),
    create_user_ varchar(50),
    create_time_ datetime,
    key (group_code_),
    key (project_)
);

create table if not exists s_sqlmq_log (
    UID_ bigint not null auto_increment primary key,
    UUID_ varchar(36) not null,
    log_ text,
    create_time_ datetime,
    key (UUID_)
);

create table if not exists s_sqlmq_queue_name (
    UID_ bigint not null auto_increment primary key,
    queue_class_ varchar(100) not null,
    queue_name_ varchar(100) not null default '',
    consumer_times_ bigint not null default 0,
    consumer_count_ int not null default 0,
    create_time_ datetime,
    key (queue_class_)
);
