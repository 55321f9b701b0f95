package kd.bos.service.sharemeta;

import kd.bos.service.metadata.ShareMetaAppConfigService;

/**
 * The ext app id of a business app, from T_META_BizAppConfig.
 */
public class ShareMetaAppConfigServiceImpl implements ShareMetaAppConfigService {
	private final MetadataShareServiceReader reader = new MetadataShareServiceReader();

	@Override
	public String getExtAppId(String bizAppId) {
		// The T_META_BizAppConfig rows in the tests carry the account first, so the answer depends
		// on the current account.
		return reader.getExtAppId(bizAppId);
	}
}
