/*
 * Shows a list of strings as files_item rows and passes the text of a tapped row to an
 * OnItemClickListener.
 */
package com.welvania.leaderbikeplugins;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MainAdapter extends RecyclerView.Adapter<MainAdapter.MainViewHolder> {

    /**
     * Kept as given, not copied; RecyclerView shows later changes to it only after a notify call.
     */
    private final List<String> itemList;
    private final OnItemClickListener listener;

    // アイテムクリック時に呼ばれるコールバック
    public interface OnItemClickListener {
        void onItemClick(String itemName);
    }

    // コンストラクタ
    public MainAdapter(List<String> itemList, OnItemClickListener listener) {
        this.itemList = itemList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public MainViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 1つのアイテムにつき1つのビューを生成
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.files_item, parent, false);
        return new MainViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MainViewHolder holder, int position) {
        // The listener receives the row text, not the position, so callers map it back themselves,
        // as GoogleDriveFilesPicker does by matching names.
        String item = itemList.get(position);
        holder.title.setText(item);

        // クリック時の処理を設定
        holder.itemView.setOnClickListener(v -> listener.onItemClick(item));
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    // ViewHolder
    public static class MainViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public MainViewHolder(@NonNull View itemView) {
            super(itemView);
            // Looked up once per holder here, so rebinding does not search the view tree again.
            title = itemView.findViewById(R.id.titleText);
        }
    }
}
