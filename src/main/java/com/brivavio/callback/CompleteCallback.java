/*
 * Receives one finished CommodityInfo; the tests collect scan results through it.
 */
package com.brivavio.callback;

import com.brivavio.bean.CommodityInfo;

public interface CompleteCallback {
	void onComplete(CommodityInfo info);
}
