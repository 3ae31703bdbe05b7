/*
 * Contributes no provider entries: loadInto leaves the caller's map exactly as passed.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IProviderGroup;

import java.util.Map;

public class ARouter$$Providers$$evaluation implements IProviderGroup {

  /**
   * The body is empty, so any number of calls changes nothing.
   */
  @Override
  public void loadInto(Map<String, RouteMeta> providers) {
  }
}
