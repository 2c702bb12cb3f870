-- Stand-in for the host platform: the BOTP link tracker (source bill -> target bill).
CREATE TABLE t_botp_billtracker (fid BIGINT PRIMARY KEY, fstableid BIGINT, fsbillid BIGINT, fttableid BIGINT, ftbillid BIGINT);
