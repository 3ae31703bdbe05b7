package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.valletix.jalrorix.ui.DubShareActivity;
import com.valletix.jalrorix.ui.MainActivity;
import com.valletix.jalrorix.ui.ShareDialogActivity;
import com.valletix.jalrorix.web.AudioWebViewActivity;
import com.valletix.jalrorix.web.BaseWebViewActivity;
import com.valletix.jalrorix.web.HideWebViewActivity;
import com.valletix.jalrorix.web.VideoWebViewActivity;

import java.util.Map;

/**
 * Fills the shared map with the seven activity routes of group "jalrorix"; a repeated key would
 * replace the earlier entry.
 */
public class ARouter$$Group$$jalrorix implements IRouteGroup {

  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    // Keys keep mixed case while the stored path is lower-cased, e.g. "/jalrorix/dubShare" against
    // "/jalrorix/dubshare"; null means no typed parameters, -1 is the priority, Integer.MIN_VALUE
    // the extra.
    atlas.put("/jalrorix/dubShare", RouteMeta.build(RouteType.ACTIVITY, DubShareActivity.class, "/jalrorix/dubshare", "jalrorix", null, -1, Integer.MIN_VALUE));
    atlas.put("/jalrorix/openAudioWebView", RouteMeta.build(RouteType.ACTIVITY, AudioWebViewActivity.class, "/jalrorix/openaudiowebview", "jalrorix", null, -1, Integer.MIN_VALUE));
    atlas.put("/jalrorix/openBaseWebView", RouteMeta.build(RouteType.ACTIVITY, BaseWebViewActivity.class, "/jalrorix/openbasewebview", "jalrorix", null, -1, Integer.MIN_VALUE));
    atlas.put("/jalrorix/openHideWebView", RouteMeta.build(RouteType.ACTIVITY, HideWebViewActivity.class, "/jalrorix/openhidewebview", "jalrorix", null, -1, Integer.MIN_VALUE));
    atlas.put("/jalrorix/openMain", RouteMeta.build(RouteType.ACTIVITY, MainActivity.class, "/jalrorix/openmain", "jalrorix", null, -1, Integer.MIN_VALUE));
    atlas.put("/jalrorix/openVideoWebView", RouteMeta.build(RouteType.ACTIVITY, VideoWebViewActivity.class, "/jalrorix/openvideowebview", "jalrorix", null, -1, Integer.MIN_VALUE));
    atlas.put("/jalrorix/showShare", RouteMeta.build(RouteType.ACTIVITY, ShareDialogActivity.class, "/jalrorix/showshare", "jalrorix", null, -1, Integer.MIN_VALUE));
  }
}
