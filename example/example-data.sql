-- Sample rows for the example: one entity and its form, and one app with two menus.
INSERT INTO t_meta_entitydesign (FID, FNUMBER, FBizAppId) VALUES ('E100', 'demo_material', 'demo');
INSERT INTO T_META_FORMDESIGN (FID, FNUMBER, FBizAppId, FENTITYID, FType, FVERSION)
    VALUES ('E100', 'demo_material', 'demo', 'E100', 0, '3');
INSERT INTO T_META_ENTITY (FNUMBER, FKEY, FTYPE, FDATA) VALUES ('demo_material', 'demo_material', 12,
    '{"_Type_":"MainEntityType","Name":"demo_material","Props":[{"Name":"id"},{"Name":"number"},{"Name":"name"}]}');
INSERT INTO T_META_FORM (FNUMBER, FKEY, FTYPE, FDATA) VALUES ('demo_material', 'demo_material', 2,
    '{"_Type_":"FormConfig","entityTypeId":"demo_material","version":"3"}');
INSERT INTO T_META_FORM (FNUMBER, FKEY, FTYPE, FDATA) VALUES ('demo_material', 'demo_material', 10, '3');
INSERT INTO T_META_APPRUNTIME (FAPPID, FID, FSEQ, FCLOUDID, FALLUSERAPP) VALUES ('demo', 'A1', 1, 'C1', TRUE);
INSERT INTO T_META_APPRUNTIME_L (FAPPID, FLOCALEID, FNAME) VALUES ('demo', 'zh_CN', '演示应用'), ('demo', 'en_US', 'Demo app');
INSERT INTO T_META_MENURUNTIME (FID, FAPPID, FSEQ, FFORMID) VALUES ('M1', 'demo', 1, 'demo_material'), ('M2', 'demo', 2, 'demo_report');
INSERT INTO T_META_MENURUNTIME_L (FID, FLOCALEID, FNAME) VALUES ('M1', 'zh_CN', '物料'), ('M1', 'en_US', 'Materials'),
    ('M2', 'zh_CN', '报表'), ('M2', 'en_US', 'Reports');
