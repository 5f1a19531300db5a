package com.alvovan.lib;

import com.alvovan.lib.activities.BaseMainActivity;
import com.alvovan.lib.activities.MarketActivity;
import com.alvovan.lib.enums.DeepLinkType;
import com.alvovan.lib.managers.DeepLinksManager;
import com.alvovan.lib.utils.DeepLink;

public class MarketScreen extends MarketActivity {

    @Override
    protected void downloadOrPlay(DeepLink aDeepLink) {
        DeepLinksManager.getInstance().handleLink(this, aDeepLink.getUri().toString(), DeepLinkType.INTERNAL);
    }

    @Override
    protected Class<? extends BaseMainActivity> getMainActivityClass() {
        return MainActivity.class;
    }
}
