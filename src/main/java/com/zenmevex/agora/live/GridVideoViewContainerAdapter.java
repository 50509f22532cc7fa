/*
 * Builds and displays the video feeds of a live class: init turns the teacher, local and student
 * entities plus a uid-to-SurfaceView map into VideoStatusData entries, and binding moves each
 * SurfaceView into a FrameLayout row. When the local user is the teacher, only the teacher feed
 * and the students are listed and each row gets a close button. Otherwise the list is the teacher,
 * then the local user, then the students. Stable ids mix each uid with the identity of its view,
 * so a swapped SurfaceView gets a new id.
 */
package com.zenmevex.agora.live;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenmevex.R;
import com.zenmevex.agora.live.mode.VideoStatusData;
import com.zenmevex.common.SystemUtil;
import com.zenmevex.mode.LiveEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GridVideoViewContainerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final Logger log = LoggerFactory.getLogger(GridVideoViewContainerAdapter.class);

    protected final Context mContext;
    protected final LayoutInflater mInflater;
    protected final VideoViewEventListener mListener;
    private ArrayList<VideoStatusData> mUsers;
    private int mLocalUid;
    private boolean isTeacher = false;

    protected int mItemWidth;
    protected int mItemHeight;

    public GridVideoViewContainerAdapter(Context ctx, int localUid, HashMap<Integer, SurfaceView> uids,
                                         VideoViewEventListener listener, LiveEntity local, LiveEntity teacher, List<LiveEntity> students) {
        mContext = ctx;
        // The context must be an Activity, or this cast throws.
        mInflater = ((Activity) ctx).getLayoutInflater();
        mListener = listener;
        mLocalUid = localUid;

        mUsers = new ArrayList<>();
        // A null entity makes init return early, leaving mUsers empty.
        init(uids, localUid, local, teacher, students, false);
    }

    public void setLocalUid(int localUid) {
        this.mLocalUid = localUid;
    }

    public int getLocalUid() {
        return mLocalUid;
    }

    private void checkIsTeacher(LiveEntity local, LiveEntity teacher) {
        if (local != null && teacher != null) {
            // Comparing modulo 1000000000 treats ids that differ by a multiple of 1000000000 as
            // the same user, e.g. 1000000005 and 5.
            if (local.userId % 1000000000 == teacher.userId % 1000000000) {
                isTeacher = true;
            }
        }
    }

    public boolean init(HashMap<Integer, SurfaceView> uids, int localUid, LiveEntity local, LiveEntity teacher, List<LiveEntity> student, boolean force) {
        if (teacher == null || local == null || student == null) {
            return false;
        }

        checkIsTeacher(local, teacher);
        ArrayList<VideoStatusData> users = new ArrayList<>();
        if (isTeacher) {
            if (teacher.isOpen()) {
                int teacherUid = teacher.userId;
                // The teacher's feed key is offset by device type: userId 5 maps to 1000000005
                // when isPc, else to 2000000005; a teacher with no view under that key is left
                // out.
                teacherUid = teacher.isPc() ? teacherUid + 1000000000 : teacherUid + 2000000000;
                if (uids.containsKey(teacherUid)) {
                    users.add(new VideoStatusData(teacherUid, uids.get(teacherUid), teacher.getShow(), 0));
                }
            }
        } else {
            if (teacher.isOpen()) {
                int teacherUid = teacher.userId;
                teacherUid = teacher.isPc() ? teacherUid + 1000000000 : teacherUid + 2000000000;
                if (uids.containsKey(teacherUid)) {
                    users.add(new VideoStatusData(teacherUid, uids.get(teacherUid), teacher.getShow(), 0));
                }
            }

            // Only the non-teacher branch adds the local user, placed after the teacher.
            if (local.isOpen() && uids.containsKey(local.userId)) {
                users.add(new VideoStatusData(local.userId, uids.get(local.userId), local.getShow(), 0));
            }
        }

        // Students follow in list order; those closed or without a view in uids are skipped.
        for (LiveEntity l : student) {
            if (l.isOpen() && uids.containsKey(l.userId)) {
                users.add(new VideoStatusData(l.userId, uids.get(l.userId), l.getShow(), 0));
            }
        }

        // The list counts as changed if its length differs or any position has a different uid or
        // status; a change of view alone does not count.
        boolean changed = mUsers.size() != users.size();
        if (!changed) {
            for (int i = 0; i < mUsers.size(); i++) {
                VideoStatusData a = mUsers.get(i);
                VideoStatusData b = users.get(i);

                if (a.mUid != b.mUid || a.mStatus != b.mStatus) {
                    changed = true;
                    break;
                }
            }
        }
        // Only on change is mUsers replaced and true returned, which the container uses to decide
        // whether to reattach and notify.
        if (changed) {
            mUsers = users;

            // Sanity check
            Iterator<VideoStatusData> iterator = mUsers.iterator();
            while (iterator.hasNext()) {
                VideoStatusData user = iterator.next();
                // Drops entries whose map value is null; the uid is logged unsigned by masking it
                // to 32 bits.
                if (uids.get(user.mUid) == null) {
                    log.warn("after_changed remove not exited members " + (user.mUid & 0xffffffffL) + " " + user.mView);

                    iterator.remove();
                }
            }

            return true;
        }
        return false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = mInflater.inflate(
                R.layout.video_view_container,
                parent,
                false);

        v.getLayoutParams().height = parent.getWidth();
        // Row height is 4/7 of the parent's width, e.g. 700 px wide gives 400 px.
        v.getLayoutParams().height = parent.getWidth() * 4 / 7;

        return new VideoUserStatusHolder(v);
    }

    protected final void stripSurfaceView(SurfaceView view) {
        // A view can have only one parent, so the SurfaceView is detached from its old row before
        // being added; that parent is assumed to be a FrameLayout.
        ViewParent parent = view.getParent();
        if (parent != null) {
            FrameLayout group = (FrameLayout) parent;
            group.removeView(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        VideoUserStatusHolder holder = (VideoUserStatusHolder) viewHolder;

        final VideoStatusData user = mUsers.get(i);

        log.debug("onBindViewHolder " + i + " " + user + " " + holder + " " + holder.itemView);

        final FrameLayout holderView = (FrameLayout) holder.itemView;
        // A fresh row gets the video at index 0 and, for the teacher, a 25 dp close button at the
        // top right, which sits at index 1.
        if (holderView.getChildCount() == 0) { // 如果当前Item Container没有任何布局
            final SurfaceView target = user.mView;
            stripSurfaceView(target);
            holderView.addView(target, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            if (isTeacher) {
                ImageView close = new ImageView(mContext);
                close.setImageResource(R.mipmap.btn_close);
                FrameLayout.LayoutParams linkParams = new FrameLayout
                        .LayoutParams(SystemUtil.dp2px(mContext, 25), SystemUtil.dp2px(mContext, 25));
                linkParams.gravity = Gravity.TOP | Gravity.RIGHT;
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The uid is looked up at click time from the holder's current position,
                        // so it follows later rebinding.
                        SystemUtil.getInstance(mContext).cancelUserId(mUsers.get(holder.getAdapterPosition()).mUid);
                    }
                });
                holderView.addView(close, linkParams);
            }
        } else if (holderView.getChildAt(0) != user.mView) { // 如果ViewHolder里面的Item布局与当前显示的不相符合，重新添加当前用户的视图
            final SurfaceView target = user.mView;
            stripSurfaceView(target);
            // Only a SurfaceView at index 0 is removed, leaving the close button in place.
            if (holderView.getChildAt(0) instanceof SurfaceView) { // 先移除上一个用户的视图
                holderView.removeViewAt(0);
            }
            holderView.addView(target, 0, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        // Status 1 shows the row; any other value hides it but keeps its space.
        if (user.mStatus == 1) {
            holderView.setVisibility(View.VISIBLE);
        } else {
            holderView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        int numbers = mUsers.size();
        // At most four rows show, e.g. six users give four; getItem still reads the full list.
        if (numbers >= 4) {
            numbers = 4;
        }
        return numbers;
    }

    public VideoStatusData getItem(int position) {
        // Positions past the end return null instead of throwing.
        if (position >= mUsers.size()) {
            return null;
        }
        return mUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        VideoStatusData user = mUsers.get(position);
        SurfaceView view = user.mView;
        if (view == null) {
            // The id is built from the view, so an entry without one fails here.
            throw new NullPointerException("SurfaceView destroyed for user " + user.mUid + " " + user.mStatus + " " + user.mVolume);
        }

        // For uid 42 and identity hash 12345 the string 4212345 is hashed, so the same uid with a
        // new SurfaceView gets a new id.
        return (String.valueOf(user.mUid) + System.identityHashCode(view)).hashCode();
    }
}
