/*
 * Keeps pending data strings for each device code in one process-wide static map, appended in
 * arrival order; readers get a copy and remove entries by value.
 */
package cache;

import java.util.ArrayList;
import java.util.HashMap;

// 离线设备的待发数据, 按设备code保存
public class Cache {

	private static final HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();

	public static void addData(String code, String data) {
		if (!map.containsKey(code)) {
			map.put(code, new ArrayList<String>());
		}
		map.get(code).add(data);
	}

	// 返回副本, 调用者遍历时可以删除
	public static ArrayList<String> getList(String code) {
		ArrayList<String> list = map.get(code);
		return list == null ? null : new ArrayList<String>(list);
	}

	public static void RemoveData(String code, String data) {
		ArrayList<String> list = map.get(code);
		if (list != null) {
			// Removes only the first equal string, so a duplicate stays; an unknown code is
			// ignored.
			list.remove(data);
		}
	}
}
