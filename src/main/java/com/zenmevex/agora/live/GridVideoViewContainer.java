/*
 * Vertical RecyclerView that shows live-class video feeds through a GridVideoViewContainerAdapter.
 * The host sets the item listener first, then calls initViewContainer with the map of uid to
 * SurfaceView and the local, teacher and student entities. The adapter is built once and reused,
 * so later calls rebuild its list in place instead of creating a new one. getSurfaceView and
 * getItem read through to the adapter, so they need initViewContainer to have run first.
 */
package com.zenmevex.agora.live;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.zenmevex.agora.live.mode.VideoStatusData;
import com.zenmevex.mode.LiveEntity;

import java.util.HashMap;
import java.util.List;

public class GridVideoViewContainer extends RecyclerView {
    private GridVideoViewContainerAdapter mGridVideoViewContainerAdapter;
    /**
     * Handed to the adapter only when it is created, so setItemEventHandler must come before the
     * first initViewContainer.
     */
    private VideoViewEventListener mEventListener;

    public GridVideoViewContainer(Context context) {
        super(context);
    }

    public GridVideoViewContainer(
            Context context,
            @Nullable
                    AttributeSet attrs) {
        super(context, attrs);
    }

    public GridVideoViewContainer(
            Context context,
            @Nullable
                    AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setItemEventHandler(VideoViewEventListener listener) {
        mEventListener = listener;
    }

    /**
     * Returns true only when it built a new adapter, whose constructor has already filled the
     * list; false means one exists and the caller must refresh it itself.
     */
    private boolean initAdapter(int localUid, HashMap<Integer, SurfaceView> uids, LiveEntity local,
                                LiveEntity teacher, List<LiveEntity> students) {
        if (mGridVideoViewContainerAdapter == null) {
            mGridVideoViewContainerAdapter = new GridVideoViewContainerAdapter(getContext(), localUid, uids, mEventListener,
                    local, teacher, students);
            mGridVideoViewContainerAdapter.setHasStableIds(true);
            return true;
        }
        return false;
    }

    /**
     * Dropping the reference makes the next initViewContainer build a fresh adapter with the
     * current listener.
     */
    public void destroyAdapter() {
        mGridVideoViewContainerAdapter = null;
    }

    public void initViewContainer(
            Context ctx,
            int localUid,
            HashMap<Integer, SurfaceView> uids,
            LiveEntity local,
            LiveEntity teacher,
            List<LiveEntity> students) {
        if (!initAdapter(localUid, uids, local, teacher, students)) {
            mGridVideoViewContainerAdapter.setLocalUid(localUid);
            // init returns false when the user list is unchanged or an entity is null, and the
            // method then stops without reattaching or notifying.
            if (!mGridVideoViewContainerAdapter.init(uids, localUid, local, teacher, students, true)) {
                return;
            }
        }

        setAdapter(mGridVideoViewContainerAdapter);
        setLayoutManager(new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false));
        mGridVideoViewContainerAdapter.notifyDataSetChanged();
    }

    /**
     * The argument is used as a list position, and getItem returns null past the end, so it must
     * be below the adapter's list size.
     */
    public SurfaceView getSurfaceView(int user) {
        return mGridVideoViewContainerAdapter.getItem(user).mView;
    }

    public VideoStatusData getItem(int position) {
        return mGridVideoViewContainerAdapter.getItem(position);
    }
}
