/*
 * A base class for support fragments that splits view setup into overridable hooks and keeps a
 * subclass's view state in the fragment's arguments, so the state outlives view destruction. The
 * order of calls is fixed: onCreate caches the activity, context, log tag and inflater;
 * onCreateView calls creatView and then initWidget; onViewCreated calls initData and then
 * setListener; onActivityCreated restores the saved view state, or calls loadData when there is
 * none. saveState fills the bundle and restoreState reads it back, and both use one fixed
 * arguments key. The class also reports page start and end to AnalyticsHelper, turns visibility
 * hints into onVisible and onInvisible calls, and offers static status-bar tint helpers.
 */
package com.landatro.doctormrb.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.landatro.doctormrb.utils.AnalyticsHelper;

import java.lang.reflect.Field;

public class BaseFragment extends Fragment {

    protected Activity activity;
    protected Context context;
    protected String logTag = "BaseFragment";
    protected LayoutInflater layoutInflater;
    protected Fragment selfFragment;

    /**
     * Every instance gets an empty arguments bundle at construction, while setArguments is still
     * allowed. Because of this, saveViewState always has a bundle to write into unless a caller
     * later replaces the arguments.
     */
    public BaseFragment() {
        super();
        if(getArguments() == null){
            setArguments(new Bundle());
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        activity = getActivity();
        // logTag becomes the runtime subclass's simple name, so each subclass reports a distinct
        // analytics page name in onResume and onPause.
        logTag = getClassSimpleName();
        selfFragment = this;
        layoutInflater = LayoutInflater.from(context);
    }

    public View view;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        // The default creatView returns null, so a subclass must override it or onCreateView to
        // show anything; initWidget receives that same view, even when it is null.
        view = creatView(inflater,container,savedInstanceState);
        initWidget(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initData(savedInstanceState);
        setListener();
    }

    public View creatView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }
    public void initWidget(View view) {
    }

    public void initData(Bundle savedInstanceState) {
    }

    public void setListener() {
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

        // If the view state could not be restored
        // then load the data.
        if( !tryRestoreViewState() ) loadData();
    }

    protected String getClassSimpleName() {
        return getClass().getSimpleName();
    }

    protected void loadData() {
    }

    /**
     * Saved view state for persistence across orientation switches.
     */
    private Bundle savedViewState;

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        // The state goes into the arguments rather than outState, because the framework saves and
        // restores the arguments bundle together with the fragment.
        saveViewState();
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Saving here as well covers a view that is destroyed while the fragment instance
        // survives, for example on the back stack, where onSaveInstanceState may never run.
        saveViewState();
    }



    /**
     * Save view state and store it in our arguments bundle.
     */
    private void saveViewState() {

        // Only if the view exists.
        if( getView() != null )
            savedViewState = createViewState();

        // When getView() is null, for instance in onSaveInstanceState after onDestroyView, the
        // bundle captured earlier is stored again.
        if( savedViewState != null ) {
            // Put the state into our arguments so that
            // it is saved across orientation changes.
            Bundle args = getArguments();
            if( args != null )
                args.putBundle( "internalSavedViewState8954201239547", savedViewState );
        }
    }

    /**
     * Restore any saved view state from the arguments.
     */
    private boolean tryRestoreViewState() {
        boolean success = false;
        Bundle args = getArguments();

        if( args != null ) {
            // This key must match the one used in saveViewState.
            savedViewState = args.getBundle( "internalSavedViewState8954201239547" );
            if( savedViewState != null ) {
                applySavedViewState();
                success = true;
            }
        }

        return success;
    }

    private void applySavedViewState() {
        if( savedViewState != null ) {
            restoreState( savedViewState );
        }
    }

    /**
     * The bundle passed here is the one that saveState filled on an earlier view.
     */
    protected void restoreState( Bundle savedInstanceState ) {
    }

    /**
     * Create a bundle for later restoration by
     * #restoreState(android.os.Bundle).
     */
    private Bundle createViewState() {
        // Save the state.
        Bundle savedInstanceState = new Bundle();
        saveState( savedInstanceState );

        return savedInstanceState;
    }

    protected void saveState( Bundle outState ) {
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsHelper.pageEnd(logTag);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.pageStart(logTag);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void onIndexChanged(){}

    public boolean onBackPressed(){
        return false;
    }

    @Override
    public void onDetach() {
        // The reflection below sets the support Fragment's private mChildFragmentManager to null;
        // a missing field or refused access is rethrown as a RuntimeException from onDetach.
        super.onDetach();
        try {
            java.lang.reflect.Field childFragmentManager =
                    Fragment.class.getDeclaredField("mChildFragmentManager");

            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null fragment is ignored. Any exception from the child transaction, such as a commit after
     * state was saved, is printed and swallowed, so the replace may silently not happen.
     */
    public void replaceToFragment(int container, Fragment fragment){
        if(fragment!=null){
            try {
                FragmentManager fmanager = getChildFragmentManager();
                FragmentTransaction transaction = fmanager.beginTransaction();
                transaction.replace(container, fragment);
                transaction.commit();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    protected void releaseViews(View v) {
        // Clearing the background's callback drops the drawable's reference back to this view.
        if (v.getBackground() != null) {
            v.getBackground().setCallback(null);
        }

        if (v instanceof ViewGroup) {
            // AdapterView subclasses are skipped because their removeAllViews throws
            // UnsupportedOperationException; their children are not visited either.
            if (!(v instanceof AdapterView)) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    releaseViews(((ViewGroup) v).getChildAt(i));
                }
                ((ViewGroup) v).removeAllViews();
            }
        }
    }


    /**
     * This mirrors the last visibility hint received.
     */
    protected boolean userVisible;// 对用户是否可见

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // super has already stored the hint, so getUserVisibleHint() equals isVisibleToUser.
        // lazyLoad therefore runs on every true hint, not only on the first one.
        if (getUserVisibleHint()) {// 对用户可见
            userVisible = true;
            onVisible();
        } else {// 对用户不可见
            userVisible = false;
            onInvisible();
        }
    }

    protected void onVisible() {
        lazyLoad();
    }

    /**
     * 对用户可见时加载数据
     *
     */
    protected void lazyLoad() {

    }

    protected void onInvisible() {
    }

    /**
     * On KitKat and later the status bar is first made translucent, so the tint view drawn by
     * SystemBarTintManager behind it shows colorId.
     */
    public static void initSystemBar(Activity activity, int colorId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(activity, true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(activity);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(colorId);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void setTranslucentStatus(Activity context, boolean on) {
        Window win = context.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            // Turning on ORs the translucent-status bit into the window flags, and turning off
            // clears it with AND-NOT; setAttributes then applies the changed flags.
            winParams.flags |= bits;
        } else {
            winParams.flags &= (~bits);
        }
        win.setAttributes(winParams);
    }
}
