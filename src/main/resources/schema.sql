create table if not exists "sms" (
    id int auto_increment primary key,
    uuid varchar(64) not null,
    phone varchar(32) not null,
    sign_name varchar(128) not null,
    template_id varchar(128) not null,
    operation varchar(128) not null,
    content text not null,
    status varchar(32) not null,
    err_msg text,
    create_at timestamp,
    update_at timestamp
);

create table if not exists "voice_msgs" (
    id int auto_increment primary key,
    msg_id varchar(64) not null,
    phone varchar(32) not null,
    called_number varchar(32),
    operation varchar(128),
    voice_product bigint not null,
    template_id varchar(128) not null,
    send_contents text not null,
    send_at timestamp,
    request_id varchar(128),
    call_id varchar(128),
    send_status varchar(32) not null,
    send_code varchar(128),
    send_msg text,
    call_status varchar(32) not null,
    call_code varchar(128),
    call_err_msg text,
    voice_detail_content text,
    voice_report_content text,
    create_at timestamp,
    update_at timestamp
);
