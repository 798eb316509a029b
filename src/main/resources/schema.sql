CREATE TABLE IF NOT EXISTS recipient (id TEXT PRIMARY KEY, is_group INTEGER, blocked INTEGER, expire_messages INTEGER DEFAULT 0,
    expire_timer_version INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS user (id TEXT PRIMARY KEY, recipient_id TEXT, aci TEXT UNIQUE, e164 TEXT, profile_key BLOB,
    sealed_sender_mode TEXT, self INTEGER);
CREATE TABLE IF NOT EXISTS channel (id TEXT PRIMARY KEY, recipient_id TEXT UNIQUE, last_read INTEGER DEFAULT 0, unread INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS grp (id TEXT PRIMARY KEY, recipient_id TEXT, master_key BLOB, group_identifier BLOB, title TEXT,
    revision INTEGER, disappearing_timer INTEGER, distribution_id TEXT, unknown INTEGER);
CREATE TABLE IF NOT EXISTS group_member (group_id TEXT, user_id TEXT, PRIMARY KEY (group_id, user_id));
CREATE TABLE IF NOT EXISTS message (id TEXT PRIMARY KEY, sender_id TEXT, receiver_id TEXT, body TEXT, body_ranges TEXT,
    date_sent INTEGER, story_type TEXT, receipt_type INTEGER, expiration INTEGER, expire_timestamp INTEGER, view_once INTEGER,
    remote_deleted INTEGER DEFAULT 0, original_message_id TEXT, info_message TEXT);
CREATE TABLE IF NOT EXISTS receipt (id TEXT PRIMARY KEY, user_id TEXT, message_id TEXT, type INTEGER, timestamp INTEGER, protocol TEXT);
CREATE TABLE IF NOT EXISTS quote (id TEXT PRIMARY KEY, message_id TEXT, quoted_message_id TEXT, text TEXT, body_ranges TEXT, type TEXT);
CREATE TABLE IF NOT EXISTS attachment (id TEXT PRIMARY KEY, message_id TEXT, pointer BLOB, location TEXT);
CREATE TABLE IF NOT EXISTS reaction (message_id TEXT, author_id TEXT, emoji TEXT, PRIMARY KEY (message_id, author_id));
CREATE TABLE IF NOT EXISTS canvas (id TEXT PRIMARY KEY, channel_id TEXT, identifier TEXT, author_id TEXT, body TEXT, body_ranges TEXT,
    version INTEGER);
CREATE TABLE IF NOT EXISTS proxy (id TEXT PRIMARY KEY, host TEXT, port INTEGER, identifier TEXT, remote_id TEXT);
CREATE TABLE IF NOT EXISTS protocol (name TEXT PRIMARY KEY, value BLOB);
