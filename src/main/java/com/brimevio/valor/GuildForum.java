/*
 * Holds a guild's forum, thread and post entries in three sorted sets that share one comparator,
 * and hands them out as arrays in that sorted order.
 */
package com.brimevio.valor;

import java.util.Comparator;
import java.util.TreeSet;

public class GuildForum
{
	private TreeSet<GuildForumEntry> mForumEntries;
	private TreeSet<GuildForumEntry> mThreadEntries;
	private TreeSet<GuildForumEntry> mPostEntries;
	
	public GuildForum()
	{
		// Orders by id when both entries have one, otherwise by title when both have one,
		// otherwise returns 0. A TreeSet skips any add that compares 0 with an existing entry, so
		// an entry with no id and a null title counts as a duplicate of any entry already stored.
		Comparator<GuildForumEntry> comp =
			new Comparator<GuildForumEntry>()
		{
			public int compare(GuildForumEntry e1, GuildForumEntry e2)
			{
				int i = 0;
				if(e1.getId() != null && e2.getId() != null)
				{
					i = e1.getId().compareTo(e2.getId());
				}
				else if(e1.getTitle() != null && e2.getTitle() != null)
				{
					i = e1.getTitle().compareTo(e2.getTitle());
				}
				
				return i;
			}
			
		};
		
		mForumEntries = new TreeSet<GuildForumEntry>(comp);
		mThreadEntries = new TreeSet<GuildForumEntry>(comp);
		mPostEntries = new TreeSet<GuildForumEntry>(comp);
	}
	
	protected GuildForumEntry[] getForumEntries()
	{
		// Copies the set into a new array in comparator order; an empty set gives an empty array.
		GuildForumEntry[] entries = new GuildForumEntry[mForumEntries.size()];
		int i = 0;
		for(GuildForumEntry entry:mForumEntries)
		{
			entries[i] = entry;
			i++;
		}
		
		return entries;
	}

	protected void addForumEntry(GuildForumEntry entry)
	{
		// A null entry is ignored rather than added.
		if(entry == null)
		{
			return;
		}
		
		mForumEntries.add(entry);
	}

	protected GuildForumEntry[] getThreadEntries()
	{
		GuildForumEntry[] entries = new GuildForumEntry[mThreadEntries.size()];
		int i = 0;
		for(GuildForumEntry entry:mThreadEntries)
		{
			entries[i] = entry;
			i++;
		}
		
		return entries;
	}

	protected void addThreadEntry(GuildForumEntry entry)
	{
		if(entry == null)
		{
			return;
		}
		
		mThreadEntries.add(entry);
	}
	
	protected GuildForumEntry[] getPostEntries()
	{
		GuildForumEntry[] entries = new GuildForumEntry[mPostEntries.size()];
		int i = 0;
		for(GuildForumEntry entry:mPostEntries)
		{
			entries[i] = entry;
			i++;
		}
		
		return entries;
	}
	
	protected void addPostEntry(GuildForumEntry entry)
	{
		if(entry == null)
		{
			return;
		}
		
		mPostEntries.add(entry);
	}	
	
	protected boolean isEmpty()
	{
		return mForumEntries.size() == 0
				 && mThreadEntries.size() == 0
				 && mPostEntries.size() == 0;
	}
}
