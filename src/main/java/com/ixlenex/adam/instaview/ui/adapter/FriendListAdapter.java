/*
 * Binds a list of users into rows showing avatar, full name and username; tapping a row opens that
 * user's profile through ErrorParser.openProfile. While BillingHelper.hasPurchase is false, the
 * first three positions show fixed placeholder text and a default picture and ignore taps, so real
 * entries are read only from position 3 on. The fragment supplies data through setFriends and asks
 * for a rebind when purchase state changes.
 */
package com.ixlenex.adam.instaview.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ixlenex.adam.instaview.R;
import com.ixlenex.adam.instaview.insta.ErrorParser;
import com.ixlenex.adam.instaview.model.User;
import com.ixlenex.adam.instaview.c.BillingHelper;

import java.util.ArrayList;
import java.util.List;

public class FriendListAdapter extends RecyclerView.Adapter {


    private final Context context;
    /**
     * The adapter's own list; setFriends copies into it rather than keeping the caller's list.
     */
    private List<User> friends = new ArrayList<>();


    public FriendListAdapter(Context context) {
        this.context = context;
    }

    public FriendViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the layout params of the item layout's root are not
        // applied from the RecyclerView.
        View convertView = LayoutInflater.from(context).inflate(R.layout.frient_list_item, null);
        return new FriendViewHolder(convertView);
    }

    public void bindHolder(FriendViewHolder holder, int position) {
        // Out-of-range positions leave the holder as it was.
        if(position >= 0 && position < friends.size()) {
            // Without a purchase the first three entries are shown as placeholders
            if(!BillingHelper.hasPurchase && position < 3) {
                holder.fullName.setText("Full Name");
                holder.userName.setText("UserName");
                holder.avatar.setImageResource(R.drawable.default_profile);
                // An empty listener replaces whatever a recycled holder carried, so a placeholder
                // row never opens a real user's profile.
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
            }
            else {//regular case
                // Declared final so the click listener can capture it.
                final User friend = friends.get(position);
                holder.fullName.setText(friend.fullName);
                holder.userName.setText(friend.username);
                holder.avatar.setImageURI(friend.profilePicUrl);
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ErrorParser.openProfile(context, friend.username);
                    }
                });
            }

        }
    }

    public void setFriends(List<User> friends) {
        // Null or empty input is ignored and keeps the current rows: after holding 5 users,
        // passing an empty list still leaves getItemCount at 5.
        if (friends == null || friends.size() <= 0) {
            return;
        }
        this.friends.clear();
        this.friends.addAll(friends);

        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((FriendViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Looks up the row views once per inflated item, so binding does not repeat findViewById.
     */
    static class FriendViewHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView avatar;
        public TextView fullName;
        public TextView userName;
        public View rootView;

        public FriendViewHolder(View itemView) {
            super(itemView);

            rootView = itemView.findViewById(R.id.id_item_root);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.id_header);
            userName = (TextView) itemView.findViewById(R.id.id_name);
            fullName = (TextView) itemView.findViewById(R.id.id_full_name);
        }
    }
}
