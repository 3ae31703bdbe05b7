package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.example.evaluation.EvaluationActivity;

import java.util.Map;

public class ARouter$$Group$$jalrorixEvaluation implements IRouteGroup {

  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    // The key keeps "jalrorixEvaluation" in mixed case, while the stored path and group are
    // lower-cased.
    atlas.put("/jalrorixEvaluation/openEvaluation", RouteMeta.build(RouteType.ACTIVITY, EvaluationActivity.class, "/namiboxevaluation/openevaluation", "namiboxevaluation", null, -1, Integer.MIN_VALUE));
  }
}
