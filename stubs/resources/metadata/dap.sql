-- Stand-in for the host platform: the DAP white and black lists that the host creates for an
-- entity once DAP is enabled (here for the lease rent settlement).
CREATE TABLE t_fa_lease_rent_settle_dapw (fid BIGINT PRIMARY KEY, fsourcebillid BIGINT, forgid BIGINT,
  fcreatetime TIMESTAMP, fcreatorid BIGINT, fsourcebillno VARCHAR(100), fbilltype VARCHAR(100));
CREATE TABLE t_fa_lease_rent_settle_dapn (fid BIGINT PRIMARY KEY, fsourcebillid BIGINT, forgid BIGINT,
  fcreatetime TIMESTAMP, fcreatorid BIGINT, fsourcebillno VARCHAR(100), fbilltype VARCHAR(100));
