/*
 * Holds the display data for one report row: its type, texts, images, string arrays and drill-down
 * details. The constructor sets the type and gives each cell its own new DividerState, so dividers
 * are never shared between cells.
 */
package com.brimevio.valor;

public class ReportCell {
	public enum ReportCellType {
		TYPE_DIVIDER(0),
		TYPE_NORMAL(1),
		TYPE_LUCK_MORALE(2),
		TYPE_TROOPS(3),
		TYPE_RESOURCES(4),
		TYPE_PROGRESS_BAR(5),
		TYPE_SHIELD(6);
		
		private final int value;
		private ReportCellType(int v) {value = v;}
	}

	ReportCell(ReportCellType type) {
		this.type = type;
		this.shouldDrawDividers = new DividerState();
	}
	public String key;
	public Object drillKey;
	public String drillType;
	public boolean drill = false;
	public int color = 0;
	public String[] strArray;
	public String[] strArrayTwo;
	public String[] troopsSaved;
	public String leftText;
	public String leftImage;
	public String rightText;
	public String rightImage;
	public ReportCellType type;
	public boolean header = false;
	public DividerState shouldDrawDividers;
}
