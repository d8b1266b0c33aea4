package com.selrelia.android.controller;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * The date picker of the transaction query; opens on the given date.
 */
public class MyDatePickerDialog extends DatePickerDialog {

	public MyDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
	}
}
