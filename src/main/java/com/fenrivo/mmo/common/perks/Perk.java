/*
 * Holds one perk definition from the tab-separated skills list: its ids, parent ids, category,
 * level, type and timings. Name and description stay mutable so that a translation pass can
 * overwrite them after loading.
 */
package com.fenrivo.mmo.common.perks;

import java.util.ArrayList;

public class Perk
{
	private final int id;
	/**
	 * The loader fills this with every id from the parent column, in file order, and gives it a
	 * single entry when that column has no colon.
	 */
	private final ArrayList<Integer> parentId;
	private final int viewId;
	private final String category;
	private final int level;
	private final PerkType type;
	/**
	 * Both timings stay -1 unless the type column carries extra colon-separated values.
	 */
	private final int cooldownTime;
	private final int activeTime;
	private final boolean implemented;
	private String name;
	private String description;

	public Perk(int id, ArrayList<Integer> parentId, int viewId, String category, int level, PerkType type, String name, String desc, int cooldownTime, int activeTime, boolean implemented)
	{
		super();
		this.id = id;
		this.parentId = parentId;
		this.viewId = viewId;
		this.category = category;
		this.level = level;
		this.type = type;
		this.name = name;
		this.description = desc;
		this.cooldownTime = cooldownTime;
		this.activeTime = activeTime;
		this.implemented = implemented;
	}

	public int getCooldownTime()
	{
		return cooldownTime;
	}

	public int getActiveTime()
	{
		return activeTime;
	}

	public PerkType getType()
	{
		return type;
	}

	public Integer getId()
	{
		return id;
	}

	public String getCategory()
	{
		return category;
	}

	public int getViewId()
	{
		return viewId;
	}

	/**
	 * Returns the stored list itself, so a caller that modifies it changes this perk.
	 */
	public ArrayList<Integer> getParentId()
	{
		return parentId;
	}

	public int getLevel()
	{
		return level;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String desc)
	{
		this.description = desc;
	}

	public boolean isImplemented()
	{
		return implemented;
	}

}
