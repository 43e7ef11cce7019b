/*
 * Lists the materials of one production order in a six-column table and lets the user edit three
 * cells in place. Column 0 picks an alternative material through a read-only combo, while columns
 * 2 and 3 take a factor or quantity through a text field filtered by a shared verify listener. A
 * right-click popup runs explode, change, add and remove actions through the order factory. Edits
 * never write into the table directly: the listener registered in initPanel reloads the table, or
 * rewrites one row, when the factory reports a BOM change for this order. initPanel must run
 * before any edit, since context and factories stay null until then, and closePanel unregisters
 * the listener.
 */
package com.pelladex.calendar.editors.support;

import com.pelladex.calendar.dialogs.SearchArticleDialog;
import com.pelladex.common.AppDefaults;
import com.pelladex.common.FormatterUtil;
import com.pelladex.dbmodel.managers.ArticleFactory;
import com.pelladex.dbmodel.managers.Context;
import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.managers.events.OrderBOMEvent;
import com.pelladex.dbmodel.managers.events.OrderEvent;
import com.pelladex.dbmodel.managers.events.OrderOngoingEventAdapter;
import com.pelladex.dbmodel.tables.Material;
import com.pelladex.dbmodel.tables.ProdOrder;
import com.pelladex.dbmodel.tables.ProdOrderMaterial;
import com.pelladex.videosupport.FocusMessageDialog;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Child panel for BOM review
 */
public class BOMPanel implements IPanelPart {
	
	//Application context
	private Context context = null;
	/**
	 * Compared with equals against event sources, so only events for this order refresh the table.
	 */
	private ProdOrder order = null;
	/**
	 * Null until createPartControl runs. loadTable and updateTable return early while it is null.
	 */
	private Table tableBOM = null;
	/**
	 * A single instance is shared by every factor and quantity editor. It is built after the first
	 * load, which is fine because it is used only on click.
	 */
	private VerifyListener verList = null;
	private OrderFactory factory;
	private ArticleFactory aFactory;
	
	//Orders listener
	private OrderOngoingEventAdapter orderEvtSupport = null;
	
	/*
	 * Constructor
	 */
	public BOMPanel(ProdOrder order) {
		this.order = order;
	}
	
	@Override
	public void createPartControl(Composite father) {
		father.setLayout(new FillLayout());
		tableBOM = buildTable(father);
		loadTable();
		buildListeners();
	}
	
	/*
	 * Text editing validator
	 */
	private void buildListeners() {
		// Removes any inserted character that is not a digit, '.', ',' or '-', so pasting "12a,5"
		// leaves "12,5". e.text is rewritten only when something was dropped.
		verList = new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				StringBuffer sb = new StringBuffer();
				boolean upd = false;
				for(char c : e.text.toCharArray())
					if((c >= '0' && c <= '9') || c == '.' || c == ',' || c == '-') sb.append(c);
				else upd = true;
				if(upd) e.text = sb.toString();
			}
		};
	}
	
	/*
	 * Loads BOM list for the requested order
	 */
	private void loadTable() {
		if(tableBOM == null) return;
		// Rebuilds from scratch, so a structural BOM change shows up fully on reload.
		tableBOM.removeAll();
		List<ProdOrderMaterial> ordMats = order.getMaterials();
		// A null material list leaves the table empty.
		if(ordMats == null) return;
		for(ProdOrderMaterial om : ordMats) {
			TableItem ti = new TableItem(tableBOM, SWT.NONE);
			ti.setText(buildCmpItem(om));
			// Each row keeps its ProdOrderMaterial instance. updateTable matches rows by identity,
			// and the editors and popup actions read it back.
			ti.setData(om);
			// Yellow marks rows whose material has alternatives or has a primary, which are the
			// rows where clicking column 0 may open the alternative combo.
			if(!om.getMaterial().getAlternatives().isEmpty() || om.getMaterial().getPrimary() != null)
				ti.setBackground(tableBOM.getDisplay().getSystemColor(SWT.COLOR_YELLOW));
		}
	}
	
	/*
	 * Updates BOM list for the requested order's material
	 */
	private void updateTable(ProdOrderMaterial source) {
		if(tableBOM == null)
			return;
		for(TableItem item : tableBOM.getItems()) {
			// Reference comparison, so the event source must be the same instance stored by
			// loadTable. If no row matches, nothing changes.
			if(item.getData() == source) {
				item.setText(buildCmpItem(source));
				break;
			}
		}
	}
	
	/*
	 * Builds a single table row
	 */
	private String[] buildCmpItem(ProdOrderMaterial om) {
		// Cell order matches the column headers built in buildTable.
		String[] txt = new String[6];
		txt[0] = om.getMaterial().getCode().getCode();
		txt[1] = om.getMaterial().getCode().getDescription();
		txt[2] = AppDefaults.FACTOR_FORMATTER.format(om.getMaterial().getFactor());
		// A null quantity is shown as 0.
		txt[3] = AppDefaults.QTY_FORMATTER.format(om.getQuantity() != null ? om.getQuantity() : 0);
		
		// Any exception while walking the code-to-stock chain, for either stock figure, is shown
		// as 0 instead of breaking the row.
		try { txt[4] = AppDefaults.QTY_FORMATTER.format(om.getMaterial().getCode().getStock().getStock()); } 
			catch(Exception e) { txt[4] = AppDefaults.QTY_FORMATTER.format(0); }
		try { txt[5] = AppDefaults.QTY_FORMATTER.format(om.getMaterial().getCode().getStock().getPesAvailability()); }
			catch(Exception e) { txt[5] = AppDefaults.QTY_FORMATTER.format(0); }
		return txt;
	}
	
	/*
	 * Builds the table, its columns and the in-cell editing
	 */
	private Table buildTable(Composite parent) {
		Table table = new Table(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		
		//Grid column's data
		String[] colName = {"Componente", "Descrizione", "Coeff.impegno", "Totale quantità", "Giacenza", "Disponibilità Pessimist."};
		// Widths and styles are index-aligned with colName, and the four numeric columns are
		// right-aligned.
		int[] colWidth = {200, 350, 150, 150, 150, 150};
		int[] colStyle = {SWT.NONE, SWT.NONE, SWT.RIGHT, SWT.RIGHT, SWT.RIGHT, SWT.RIGHT};
		buildTableColumns(table, colName, colWidth, colStyle);
		
		//In cell editing
		final TableEditor editor = new TableEditor(table);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		
		//Mouse listener
		table.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent e) {}
			
			@Override
			public void mouseDown(MouseEvent event) {
				// A right button press opens the popup for the current selection instead of
				// starting a cell edit.
				if(event.button == 3) {
					buildPopup(table.getShell(), table.getSelection());
					return;
				}
				Rectangle clientArea = table.getClientArea();
				Point pt = new Point(event.x, event.y);
				// Hit-testing starts at the first visible row and stops at the first row with no
				// cell intersecting the client area, so only rows on screen are scanned.
				int index = table.getTopIndex();
				
				//Per riga
				while(index < table.getItemCount()) {
					boolean visible = false;
					final TableItem item = table.getItem(index);
					
					//Per cella
					for(int i = 0; i < table.getColumnCount(); i++) {
						Rectangle rect = item.getBounds(i);
						// A hit in columns 1, 4 or 5 still returns, but without opening an editor.
						if (rect.contains(pt)) {
							//Modifica cella
							final int column = i;
							switch(column) {
								case 0: selectAlternative(table, editor, item, column);
									break;
								case 2: editFactor(table, editor, item, column);
									break;
								case 3: editQuantity(table, editor, item, column);
									break;
							}
							return;
						}
						if (!visible && rect.intersects(clientArea))
							visible = true;
					}
					if (!visible) return;
					index++;
				}
			}
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {}
			
		});
		return table;
	}

	private void buildPopup(final Shell shell, final TableItem[] items) {
		if(items == null || items.length == 0)
			return;
		Menu menu = new Menu(shell, SWT.POP_UP);
		// Disposal is deferred with asyncExec, so the menu still exists while its Hide event and
		// any pending item selection are handled.
		menu.addListener(SWT.Hide, h -> menu.getDisplay().asyncExec(menu::dispose));
		
		//Bill explosion
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText("Esplosione distinta");
		item.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event e) {
				try {
					// The table is SINGLE-select, so there is at most one row. Any exception
					// aborts the loop and is shown to the user.
					for(TableItem item : items) {				
						ProdOrderMaterial opm = (ProdOrderMaterial)item.getData();
						factory.billExplode(context, opm);
					}
				} catch(Exception ex) {
					FocusMessageDialog.openError(shell, "Errore in fase di esplosione della distinta", ex.toString());
					ex.printStackTrace();
				}
			}
			
		});
		
		//Component change action
		item = new MenuItem(menu, SWT.PUSH);
		item.setText("Cambio componente");
		item.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event e) {
				try {
					for(TableItem item : items) {
						// A separate search dialog is opened for each selected row; cancelling it
						// leaves that row unchanged.
						SearchArticleDialog search = new SearchArticleDialog(shell, null, aFactory);
						if(search.open() == Dialog.OK) {
							ProdOrderMaterial opm = (ProdOrderMaterial)item.getData();
							factory.updateMaterialCode(context, opm, search.getSelection());
						}
					}
				} catch(Exception ex) {
					FocusMessageDialog.openError(shell, "Errore in fase di esplosione della distinta", ex.toString());
					ex.printStackTrace();
				}
			}
		});
		
		//Component add action
		item = new MenuItem(menu, SWT.PUSH);
		item.setText("Aggiunta componente");
		item.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event e) {
				try {
					// Adding does not use the selected rows, but the menu only opens when a row is
					// selected.
					SearchArticleDialog search = new SearchArticleDialog(shell, null, aFactory);
					if(search.open() == Dialog.OK)
						factory.addMaterial(context, search.getSelection(), order);
				} catch(Exception ex) {
					FocusMessageDialog.openError(shell, "Errore in fase di aggiunta di un componente", ex.toString());
					ex.printStackTrace();
				}
			}
		});
		
		//Component remove action
		item = new MenuItem(menu, SWT.PUSH);
		item.setText("Rimozione componente");
		item.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event e) {
				try {
					for(TableItem item : items) {
						// Confirmation is asked for each row before it is removed.
						if(FocusMessageDialog.openConfirm(shell, "Conferma cancellazione", "Procedere alla rimozione del componente?")) {
							ProdOrderMaterial opm = (ProdOrderMaterial)item.getData();
							factory.removeMaterial(context, opm, order);
						}
					}
				} catch(Exception ex) {
					FocusMessageDialog.openError(shell, "Errore in fase di rimozione componente", ex.toString());
					ex.printStackTrace();
				}
			}
		});
		
		menu.setVisible(true);
	}

	private void selectAlternative(Table table, final TableEditor editor, TableItem item, final int column) {
		final ProdOrderMaterial opm = (ProdOrderMaterial)item.getData();
		List<Material> alternatives = opm.getMaterial().getAlternatives();
		Material primary = opm.getMaterial();
		// When the material has no alternatives but has a primary, the choices come from that
		// primary. If material B is an alternative of A, and A lists [B, C], the combo shows A, B,
		// C.
		if((alternatives == null || alternatives.size() == 0) && opm.getMaterial().getPrimary() != null) {
			primary = opm.getMaterial().getPrimary();
			alternatives = opm.getMaterial().getPrimary().getAlternatives();
		}
		if(alternatives == null || alternatives.size() == 0) return;
		final CCombo combo = new CCombo(table, SWT.READ_ONLY | SWT.DROP_DOWN);
		combo.add(primary.getCode().getCode());
		// Data keys are the combo indexes as strings: "0" is the primary and "i+1" is the i-th
		// alternative, so getSelectionIndex maps straight back to a Material.
		combo.setData(Integer.toString(0), primary);
		for(int i = 0; i < alternatives.size(); i++) {
			combo.add(alternatives.get(i).getCode().getCode());
			combo.setData(Integer.toString(i + 1), alternatives.get(i));
		}
		combo.setText(opm.getMaterial().getCode().getCode());
		
		//Action on the combo
		final Listener textListener = new Listener() {
			
			@Override
			public void handleEvent(Event e) { 
				if (e.type == SWT.FocusOut || (e.type == SWT.Traverse && e.detail == SWT.TRAVERSE_RETURN)) {
					try {
						factory.updateBOMMaterial(context, opm, (Material)combo.getData(Integer.toString(combo.getSelectionIndex())));
					} catch(Exception ex) {
						FocusMessageDialog.openError(combo.getShell(), "Errore in fase di aggiornamento componente", ex.toString());
						ex.printStackTrace();
						// On failure the combo stays open, so the user can pick again or press
						// Escape.
						return;
					}
					combo.dispose();
				} 
				else if (e.type == SWT.Traverse && e.detail == SWT.TRAVERSE_ESCAPE) {
					combo.dispose();
					// doit is cleared so Escape only closes the editor and does not traverse
					// further up, for example closing an enclosing dialog.
					e.doit = false;
				}
			}
			
		};
		combo.addListener(SWT.FocusOut, textListener);
		combo.addListener(SWT.Traverse, textListener);
		
		//Set the editor
		editor.setEditor(combo, item, column);
		combo.setFocus();
		// Preselects the material the row currently uses.
		combo.select(combo.indexOf(opm.getMaterial().getCode().getCode()));
	}
	
	private void editQuantity(Table table, final TableEditor editor, TableItem item, final int column) {
		final ProdOrderMaterial opm = (ProdOrderMaterial)item.getData();
		final Text text = new Text(table, SWT.RIGHT);
		
		//Action on the text
		final Listener textListener = new Listener() {
			public void handleEvent(final Event e) {	
				if (e.type == SWT.FocusOut || (e.type == SWT.Traverse && e.detail == SWT.TRAVERSE_RETURN)) {
					// formatQtyText returning false means the text was rejected and cleared, so
					// the editor stays open for another attempt.
					if(formatQtyText(text)) {
						String qty = text.getText();
						try {
							factory.updateBOMQty(context, opm, FormatterUtil.getDefault().parseQuantity(qty));
						} catch(Exception ex) {
							FocusMessageDialog.openError(text.getShell(), "Errore in fase di aggiornamento quantità", ex.toString());
							ex.printStackTrace();
							// Returning here keeps the editor open after a factory error.
							return;
						}
						text.dispose();
					}
				} 
				else if (e.type == SWT.Traverse && e.detail == SWT.TRAVERSE_ESCAPE) {
					text.dispose();
					e.doit = false;
				}
			}
		};
		// The shared verify listener filters typed and pasted characters before they reach the
		// field.
		text.addVerifyListener(verList);
		text.addListener(SWT.FocusOut, textListener);
		text.addListener(SWT.Traverse, textListener);
		
		//Create and edit component
		editor.setEditor(text, item, column);
		// Seeded with the cell's already formatted text and fully selected, so typing replaces it.
		text.setText(item.getText(column));
		text.selectAll();
		text.setFocus();
	}
	
	
	private void editFactor(Table table, final TableEditor editor, TableItem item, final int column) {
		final ProdOrderMaterial opm = (ProdOrderMaterial)item.getData();
		final Text text = new Text(table, SWT.RIGHT);
		
		//Action on the text
		final Listener textListener = new Listener() {
			public void handleEvent(final Event e) {	
				if (e.type == SWT.FocusOut || (e.type == SWT.Traverse && e.detail == SWT.TRAVERSE_RETURN)) {
					// Same commit flow as editQuantity. The value is parsed with parseFactor and
					// stored through updateBOMFactor.
					if(formatQtyText(text)) {
						String factor = text.getText();
						try {
							factory.updateBOMFactor(context, opm, FormatterUtil.getDefault().parseFactor(factor));
						} catch(Exception ex) {
							FocusMessageDialog.openError(text.getShell(), "Errore in fase di aggiornamento coef.unitario", ex.toString());
							ex.printStackTrace();
							return;
						}
						text.dispose();
					}
				} 
				else if (e.type == SWT.Traverse && e.detail == SWT.TRAVERSE_ESCAPE) {
					text.dispose();
					e.doit = false;
				}
			}
		};
		text.addVerifyListener(verList);
		text.addListener(SWT.FocusOut, textListener);
		text.addListener(SWT.Traverse, textListener);
		
		//Creo e modifico il componente
		editor.setEditor(text, item, column);
		text.setText(item.getText(column));
		text.selectAll();
		text.setFocus();
	}
	
	/**
	 * Formatta la stringa in oggetto come numero, secondo il formato delle quantità
	 * @param txt oggetto di formattazione
	 * @return vero in caso di buon fine
	 */
	private boolean formatQtyText(Text txt) {
		// Empty text is accepted unchanged and the caller decides what to do with it.
		if(txt.getText().isEmpty())
			return true;
		try {
			// A parse-then-format round trip normalises the text to the quantity format. The field
			// is rewritten only when the result differs.
			String t = AppDefaults.QTY_FORMATTER.format(AppDefaults.QTY_FORMATTER.parse(txt.getText()));
			if(!t.equals(txt.getText()))
				txt.setText(t);
			return true;
		} catch(Exception ex) {
			// On a parse failure the user is told, the field is refocused and cleared, and false
			// is returned so the caller keeps the editor open.
			FocusMessageDialog.openError(tableBOM.getShell(), "Errore!", "Campo numerico non valido!");
			txt.setFocus();
			txt.setText("");
			return false;
		}
	}
	
	/*
	 * Builds table's definition structure
	 */
	private void buildTableColumns(Table table, String[] colName, int[] colWidth, int[] colStyle) {
		// colWidth and colStyle must have at least as many entries as colName.
		for(int i = 0; i < colName.length; i++) {
			TableColumn column = new TableColumn(table, colStyle[i]);
			column.setText(colName[i]);
			column.setWidth(colWidth[i]);
		}
	}

	@Override
	public void initPanel(Context context, OrderFactory oFactory, TaskFactory tFactory, ArticleFactory aFactory) {
		this.context = context;
		this.factory = oFactory;
		this.aFactory = aFactory;
		// The adapter filters events to this panel's order before refreshing anything.
		orderEvtSupport = new OrderOngoingEventAdapter() {
			@Override
			public void orderBOMMod(OrderEvent oe) {
				// A whole-BOM change reloads every row.
				if(!oe.getSource().equals(order))
					return;
				loadTable();
			}
			@Override
			public void updateOrderBOMRow(OrderBOMEvent oe) {
				// A single-row event is matched through the material's own order, then only that
				// row is rewritten.
				if(!oe.getSource().getOrder().equals(order)) return;
				updateTable(oe.getSource());
			}
		};
		oFactory.addOngoingOrderListener(orderEvtSupport);
	}
	
	@Override
	public void closePanel() {
		// Any exception while unregistering is swallowed, so closing the panel never throws. The
		// listener is null if initPanel never ran.
		try {
			if(orderEvtSupport != null)
				factory.removeOngoingOrderListener(orderEvtSupport);
		} catch(Exception e) {}
	}
	
}
