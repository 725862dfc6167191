/*
 * Call-log entries kept in a chosen order: a list of number keys plus a map from each key to its
 * details.
 */
package cn.dradaria.zbiglauncher.model;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

//This class use to organic the call log information,such as date,num,name and so on.
public class CallLogThreadsInfo {
    public List<String> m_SortedNumKeyList = new ArrayList<String>();

    public Map<String, CallLogItemInfo> m_CallLogMapping = new HashMap<String, CallLogItemInfo>();

    public CallLogItemInfo get(int position) {
        CallLogItemInfo info = null;
        if (m_SortedNumKeyList != null && m_CallLogMapping != null) {
            // Throws IndexOutOfBoundsException when position is outside 0..size()-1; it returns
            // null only when the key has no entry in the map.
            String num = m_SortedNumKeyList.get(position);
            info = m_CallLogMapping.get(num);
        }
        return info;
    }

    public int size() {
        return (m_SortedNumKeyList != null) ? m_SortedNumKeyList.size() : 0;
    }

    public String getNum(int position) {
        return m_SortedNumKeyList.get(position);
    }

    /**
     * Removes the entry from both structures, so the list and map keep the same key set.
     */
    public void remove(int position) {
        String num = m_SortedNumKeyList.get(position);
        m_SortedNumKeyList.remove(position);
        m_CallLogMapping.remove(num);
    }

    /**
     * The key list is copied, but the map is taken by reference: after this call both objects hold
     * the same map, so later changes to one mapping show in the other.
     */
    public void replace(CallLogThreadsInfo info) {
        m_SortedNumKeyList.clear();
        m_SortedNumKeyList.addAll(info.m_SortedNumKeyList);
        m_CallLogMapping.clear();
        m_CallLogMapping = info.m_CallLogMapping;
    }

    public static class CallLogItemInfo {
        public int type;

        public String displayname;

        public Uri avatar;

        public long callDate;

        /** The numbers as the call log stores them, each once, e.g. "+8610086" and "10086". */
        public Set<String> numbers = new HashSet<String>();
    }
}
