/*
 * Binds each map in data to a row, writing five values as text. The refund control is shown only
 * when orderState is "已支付". The adapter keeps the caller's list itself, not a copy, so the
 * caller's changes appear once the list view redraws. Taps are sent to the owning screen's
 * handler, which runs the refund flow.
 */
package com.selrelia.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selrelia.android.activity.R;

import java.util.HashMap;
import java.util.List;

/**
 * The rows of the transaction lists (layout query_item). A tap on a paid row's refund control
 * posts what = 2 with arg1 = the row's index in data to the handler.
 */
public class ListItemAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final List<HashMap<String, Object>> data;
	private final Handler handler;

	public ListItemAdapter(Context context, List<HashMap<String, Object>> data, Handler handler) {
		this.inflater = LayoutInflater.from(context);
		this.data = data;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when the list offers one. For that reason every text and the
		// refund visibility are set on each call; otherwise an old row's values would carry over
		// to the new position.
		View view = convertView != null ? convertView : inflater.inflate(R.layout.query_item, parent, false);
		HashMap<String, Object> item = data.get(position);
		setText(view, R.id.queryItemTansTimeContent, item.get("itemDate"));
		setText(view, R.id.queryItemOrderIdContent, item.get("itemOrderId"));
		setText(view, R.id.queryItemOrderMoneyCotent, item.get("itemOrderAmount"));
		setText(view, R.id.queryOrderStateContent, item.get("orderState"));
		setText(view, R.id.queryCardIdContent, item.get("cardId"));
		View refund = view.findViewById(R.id.queryRefund);
		refund.setVisibility("已支付".equals(item.get("orderState")) ? View.VISIBLE : View.GONE);
		// The listener is replaced on each bind, so a recycled row reports its current position
		// and not the one it was first built for.
		refund.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Message what 2, arg1 the row index, arg2 0. In CheckTest this tap leads to the
				// "是否确认退款？" dialog.
				handler.obtainMessage(2, position, 0).sendToTarget();
			}
		});
		return view;
	}

	/**
	 * A null value is shown as an empty string; any other value is shown through its toString.
	 */
	private void setText(View view, int id, Object value) {
		((TextView) view.findViewById(id)).setText(value == null ? "" : value.toString());
	}
}
