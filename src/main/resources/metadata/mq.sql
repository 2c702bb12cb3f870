-- result_tag holds the whole error text of a split refresh run (the entity's result keeps 100 chars)
CREATE TABLE IF NOT EXISTS t_fa_mq_asyn_rds (fid BIGINT PRIMARY KEY, fresult_tag VARCHAR(1000000));
