/*
 * Binds ClickReadActivity's view fields and click handlers from a root view using ButterKnife's
 * Utils helpers, which throw when a required id is missing or has the wrong type. Every view that
 * gets a click listener is also kept in a private field, so unbind can detach it later. The
 * listeners are DebouncingOnClickListener instances, which drop a tap arriving too soon after the
 * previous one, and each calls a single method on the target. unbind clears the target's fields
 * and listeners and may succeed only once.
 */
package jalrorix.booksdk;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalrorix.commonlib.view.HackyViewPager;

import jalrorix.booksdk.view.ArcMenu;

public class ClickReadActivity_ViewBinding<T extends ClickReadActivity> implements Unbinder {
  /**
   * Activity whose fields are bound. unbind sets it to null, and that is how a second unbind is
   * detected.
   */
  protected T target;

  /**
   * Each viewXxx field holds a view that was given a click listener, kept only so unbind can
   * remove that listener.
   */
  private View viewRepeatRead;

  private View viewStopRead;

  private View viewPlayPause;

  private View viewRepeatOption;

  private View viewSimpleBack;

  private View viewFollowRead;

  private View viewBack;

  private View viewCatalog;

  private View viewContinueRead;

  private View viewSetting;

  @UiThread
  public ClickReadActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws with the quoted description if the id is absent or the view is
    // of another class.
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mViewPager'", HackyViewPager.class);
    target.catalogLayout = Utils.findRequiredView(source, R.id.catalog_layout, "field 'catalogLayout'");
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'mRecyclerView'", RecyclerView.class);
    View view;
    // The description names both the field and the method, so a failure message shows which
    // bindings needed this view.
    view = Utils.findRequiredView(source, R.id.play_pause, "field 'mPlayPauseView' and method 'playPausePress'");
    // castView checks that the view already found is an ImageView before it is stored on the
    // target.
    target.mPlayPauseView = Utils.castView(view, R.id.play_pause, "field 'mPlayPauseView'", ImageView.class);
    viewPlayPause = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.playPausePress();
      }
    });
    view = Utils.findRequiredView(source, R.id.repeat_option, "field 'mRepeatSingleView' and method 'repeatSinglePress'");
    target.mRepeatSingleView = Utils.castView(view, R.id.repeat_option, "field 'mRepeatSingleView'", TextView.class);
    viewRepeatOption = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.repeatSinglePress();
      }
    });
    target.translateView = Utils.findRequiredViewAsType(source, R.id.translate_view, "field 'translateView'", TextView.class);
    target.infoView = Utils.findRequiredViewAsType(source, R.id.repeat_select_info, "field 'infoView'", TextView.class);
    target.pageNumberView = Utils.findRequiredViewAsType(source, R.id.page_number_view, "field 'pageNumberView'", TextView.class);
    target.thumbnailListView = Utils.findRequiredViewAsType(source, R.id.thumbnail_list, "field 'thumbnailListView'", RecyclerView.class);
    target.arcMenu = Utils.findRequiredViewAsType(source, R.id.arc_menu, "field 'arcMenu'", ArcMenu.class);
    // stopBtn is a plain View on the target, so no cast is needed.
    view = Utils.findRequiredView(source, R.id.stop_read, "field 'stopBtn' and method 'resetNormal'");
    target.stopBtn = view;
    viewStopRead = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.resetNormal();
      }
    });
    // Both simple_back and back end up in backPress.
    view = Utils.findRequiredView(source, R.id.simple_back, "field 'simpleBack' and method 'backPress'");
    target.simpleBack = view;
    viewSimpleBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.backPress();
      }
    });
    target.header = Utils.findRequiredView(source, R.id.clickread_header, "field 'header'");
    // Views bound only for a click handler get no target field, only the private field used by
    // unbind.
    view = Utils.findRequiredView(source, R.id.setting, "method 'showMoreSetting'");
    viewSetting = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showMoreSetting();
      }
    });
    view = Utils.findRequiredView(source, R.id.back, "method 'backPress'");
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.backPress();
      }
    });
    view = Utils.findRequiredView(source, R.id.catalog, "method 'openCatalog'");
    viewCatalog = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openCatalog();
      }
    });
    view = Utils.findRequiredView(source, R.id.continue_read, "method 'continueRead'");
    viewContinueRead = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.continueRead();
      }
    });
    view = Utils.findRequiredView(source, R.id.repeat_read, "method 'repeatRead'");
    viewRepeatRead = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.repeatRead();
      }
    });
    view = Utils.findRequiredView(source, R.id.follow_read, "method 'followRead'");
    viewFollowRead = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.followRead();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second call fails here, because the first call nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target.mViewPager = null;
    target.catalogLayout = null;
    target.mRecyclerView = null;
    target.mPlayPauseView = null;
    target.mRepeatSingleView = null;
    target.translateView = null;
    target.infoView = null;
    target.pageNumberView = null;
    target.thumbnailListView = null;
    target.arcMenu = null;
    target.stopBtn = null;
    target.simpleBack = null;
    target.header = null;
    // Lists each view that got a listener in the constructor. Removing the listeners drops the
    // anonymous classes' references to the target.
    View[] views = {viewPlayPause, viewRepeatOption, viewStopRead, viewSimpleBack, viewSetting, viewBack,
        viewCatalog, viewContinueRead, viewRepeatRead, viewFollowRead};
    for (View view : views) {
      view.setOnClickListener(null);
    }
    // Cleared last, which marks the binding as released.
    this.target = null;
  }
}
