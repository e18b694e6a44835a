package com.bralatix.gwt.traction.client.ui;

import com.google.gwt.cell.client.Cell.Context;
import com.google.gwt.dom.builder.shared.TableCellBuilder;
import com.google.gwt.dom.builder.shared.TableRowBuilder;
import com.google.gwt.user.cellview.client.AbstractCellTable;
import com.google.gwt.user.cellview.client.AbstractHeaderOrFooterBuilder;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortList;
import com.google.gwt.user.cellview.client.Header;

/**
 * Builds the header row of a cell table with one TH per column. The sort state is shown through
 * class names that the skin styles ("sortable" on sortable columns, "sorted" plus "asc" or "desc"
 * on the column sorted first), not through the images of GWT's default header builder.
 */
public class TractionHeaderBuilder<T> extends AbstractHeaderOrFooterBuilder<T> {

	public TractionHeaderBuilder(AbstractCellTable<T> table) {
		super(table, false);
	}

	@Override
	protected boolean buildHeaderOrFooterImpl() {
		final AbstractCellTable<T> table = getTable();
		final int columnCount = table.getColumnCount();
		if (columnCount == 0) {
			return false;
		}

		final ColumnSortList sortList = table.getColumnSortList();
		final ColumnSortList.ColumnSortInfo sortedInfo = (sortList.size() == 0) ? null : sortList.get(0);
		final Column<?, ?> sortedColumn = (sortedInfo == null) ? null : sortedInfo.getColumn();
		final boolean isSortAscending = (sortedInfo != null) && sortedInfo.isAscending();

		final TableRowBuilder tr = startRow();
		for (int i = 0; i < columnCount; i++) {
			final Column<T, ?> column = table.getColumn(i);
			final Header<?> header = getHeader(i);
			final boolean isSorted = (column == sortedColumn);

			final StringBuilder classes = new StringBuilder("col-" + i);
			if (column.isSortable()) {
				classes.append(" sortable");
			}
			if (isSorted) {
				classes.append(isSortAscending ? " sorted asc" : " sorted desc");
			}
			if (column.getDataStoreName() != null) {
				classes.append(" col-").append(column.getDataStoreName());
			}

			final TableCellBuilder th = tr.startTH().className(classes.toString());
			enableColumnHandlers(th, column);
			if (header != null) {
				final Context context = new Context(0, i, header.getKey());
				if (column.isSortable()) {
					renderSortableHeader(th, context, header, isSorted, isSortAscending);
				} else {
					renderHeader(th, context, header);
				}
			}
			th.endTH();
		}
		tr.endTR();
		return true;
	}
}
