-- Tables that only the depreciation code's SQL touches.
CREATE TABLE IF NOT EXISTS t_fa_depresplitdetail (fdetailsid BIGINT PRIMARY KEY, forgid BIGINT, fdepreuseid BIGINT,
  fperiodid BIGINT, frealcardid BIGINT, fassetcatid BIGINT, fsplitdeptid BIGINT);
CREATE TABLE IF NOT EXISTS t_fa_depredetailentry (fentryid BIGINT PRIMARY KEY, fdetailsid BIGINT, fperiodid BIGINT,
  frealcardid BIGINT, fsplitamount DECIMAL(23,10), fcostcentrerid BIGINT, fproductlineid BIGINT, forgdutyid BIGINT,
  fassinfo VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_fa_cardsyncentry (fentryid BIGINT PRIMARY KEY, fsrcbillid BIGINT, fsrcentryid BIGINT,
  ffincardid BIGINT);
CREATE TABLE IF NOT EXISTS t_fa_asset_finentry (fentryid BIGINT PRIMARY KEY, ffincardid BIGINT, foriginalfincardid BIGINT);
