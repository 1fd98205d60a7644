/*
 * Contract for counting, reading, restoring and clearing Wi-Fi entries as Wifi objects, with an
 * error text that callers can set and read.
 */
package com.ellevel.dao;

import com.ellevel.model.Wifi;

import java.util.List;

public interface WifiDAO {

	public abstract int getAmount();

	public abstract boolean init();

	public abstract void setErrors(String errors);

	public abstract String getErrors();

	public abstract int pushWifis(List<Wifi> appWifis);

	public abstract void clean();

	public abstract List<Wifi> get();

}
