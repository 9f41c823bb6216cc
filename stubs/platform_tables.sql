-- Stand-in for the platform's own tables that the scheduler reads.
CREATE TABLE IF NOT EXISTS bos_user (fid BIGINT PRIMARY KEY, fname VARCHAR(100), fuseropenid VARCHAR(100));
CREATE TABLE IF NOT EXISTS T_META_APPRUNTIME (FAPPID VARCHAR(36), FCLOUDID VARCHAR(36));
