/*
 * Receives a completed order's fields as a string-keyed map.
 */
package com.norvavan.zombies;

import java.util.Map;

public interface OrderCallBack {
	public void orderResult(Map<String, String> map);
}
