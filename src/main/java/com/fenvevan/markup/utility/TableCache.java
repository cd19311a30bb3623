package com.fenvevan.markup.utility;

import android.text.TextUtils;

import com.fenvevan.markup.items.TableItem;

import java.util.HashMap;

/**
 * Holds tables and per-name select and place state. State is kept when a cached table is cleared
 * or replaced.
 */
public class TableCache {
	private final HashMap<String, TableItem> tableCache = new HashMap<String, TableItem>();
	private HashMap<String, TableState> tableState = new HashMap<String, TableState>();
		
	public void cacheTable(TableItem table)
	{
		clearCachedTable(table.name);
		tableCache.put(table.name, table);
	}
	
	public void cleanUp() {
		tableCache.clear();
		tableState.clear();
	}

	public void clearAllPlacements()
	{
		for(String key : tableState.keySet())
			tableState.get(key).clearPlacements();
	}
	
	public void clearAllSelections()
	{
		for(String key : tableState.keySet())
			tableState.get(key).clearSelections();
	}
	
	public void clearCachedTable(String name)
	{
		tableCache.remove(name);
	}
	
	public void clearCachedTable(TableItem table)
	{
		clearCachedTable(table.name);
	}
	
	public TableItem getCachedTable(String name)
	{
		return tableCache.get(name);
	}	
	
	/**
	 * Creates an empty state on first request, so it never returns null.
	 */
	public TableState getTableState(String name)
	{
		if(!tableState.containsKey(name))
		{
			TableState state = new TableState();
			tableState.put(name, state);
		}
		
		return tableState.get(name);
	}
	
	/**
	 * An incoming mode 1 always replaces; otherwise the incoming table's mode decides, defaulting to
	 * 1. Unnamed tables are returned as given and not cached.
	 */
	public TableItem updateViaItem(TableItem tableItem)
	{
		TableItem cachedTable = tableItem;
		if(!TextUtils.isEmpty(tableItem.name))
		{
			cachedTable = getCachedTable(tableItem.name);
			
			if(tableItem.mode != null && tableItem.mode == 1)
			{
				clearCachedTable(tableItem.name);
				cacheTable(tableItem);
				cachedTable = tableItem;
			}
			else
			{
				if(cachedTable == null)
				{
					cacheTable(tableItem);		 
				}
				else
				{
					// mode 1 replaces the cached table, mode 2 updates it in place
					int op = 1;
					if(tableItem.mode != null)
						op = tableItem.mode;
					
					switch(op)
					{
						case 1:
							clearCachedTable(tableItem);
							cacheTable(tableItem);
							cachedTable = tableItem;
							break;
						case 2:
							cachedTable.update(tableItem);
							break;
						default:
							break;
					}
				}
			}
		}	
		
		// After a replace this returns the newly cached table; otherwise the earlier cached one.
		if(cachedTable == null)
			return tableItem;
		else
			return cachedTable;
	}
}
