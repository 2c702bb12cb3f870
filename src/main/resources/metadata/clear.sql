-- Data assets: the clear-bill audit sets their business status by SQL only.
CREATE TABLE IF NOT EXISTS t_fa_data_asset (fid BIGINT PRIMARY KEY, fbizstatus VARCHAR(10));
