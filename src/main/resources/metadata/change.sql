-- Inventory records of real cards, written by SQL only (change-bill audit keeps the user in step).
CREATE TABLE IF NOT EXISTS t_fa_inventory_record (fid BIGINT PRIMARY KEY, frealcardid BIGINT, fheadusepersonid BIGINT, finventorystate VARCHAR(10));
