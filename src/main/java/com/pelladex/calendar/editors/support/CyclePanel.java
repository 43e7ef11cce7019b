/*
 * Shows the non-WIP phases of one production order as rows of an SWT table and lets the user edit
 * them in place. createPartControl builds the table and fills it, and a mouse handler sends each
 * clicked cell to an editor chosen by its column. The editors send their changes through
 * OrderFactory and redraw nothing themselves. The table is refreshed only by the order listener
 * that initPanel registers, either as a full reload or as a single row. initPanel must therefore
 * run before any edit, and closePanel removes that listener.
 */
package com.pelladex.calendar.editors.support;

import com.pelladex.common.AppDefaults;
import com.pelladex.common.FormatterUtil;
import com.pelladex.dbmodel.enums.TimeType;
import com.pelladex.dbmodel.managers.ArticleFactory;
import com.pelladex.dbmodel.managers.Context;
import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.managers.events.OrderEvent;
import com.pelladex.dbmodel.managers.events.OrderOngoingEventAdapter;
import com.pelladex.dbmodel.managers.events.OrderPCEvent;
import com.pelladex.dbmodel.tables.ATaskInputNG;
import com.pelladex.dbmodel.tables.PhaseNG;
import com.pelladex.dbmodel.tables.PhaseOrderAlternativeNG;
import com.pelladex.dbmodel.tables.PhaseOrderPrimaryNG;
import com.pelladex.dbmodel.tables.ProdOrder;
import com.pelladex.dbmodel.tables.ProdOrderPhaseNG;
import com.pelladex.videosupport.FocusMessageDialog;

import java.text.NumberFormat;
import java.util.List;
import java.util.Optional;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class CyclePanel implements IPanelPart {
	/**
	 * Set only by initPanel and passed unchanged to every OrderFactory update call.
	 */
	private Context context = null;
	private ProdOrder order = null;
	/**
	 * When not null, only the phase that is this same object is shown, and only its row events are
	 * handled.
	 */
	private ATaskInputNG specificTask = null;
	private Table tableCycle = null;
	/**
	 * Created by buildListeners and attached to the quantity, unit time and people editors; the
	 * total time editor does not use it.
	 */
	private VerifyListener verList = null;
	private OrderFactory factory;
	private OrderOngoingEventAdapter orderEvtSupport = null;
	/**
	 * One entry per table column, so 15 entries. -1 means the column keeps the row colour; any
	 * other value is an SWT system colour id. Here only the last column, the split action, is
	 * painted gray.
	 */
	private int[] colColor = new int[]{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,SWT.COLOR_GRAY};
	
	/**
	 * Shows every non-WIP phase of the order.
	 */
	public CyclePanel(ProdOrder order) {
		this.order = order;
		this.specificTask = null;
	}
	
	/**
	 * Restricts the table to the single phase that is the given task.
	 */
	public CyclePanel(ProdOrder order, ATaskInputNG specificTask) {
		this.order = order;
		this.specificTask = specificTask;
	}
	
	@Override
	public void createPartControl(Composite father) {
		father.setLayout(new FillLayout());
		tableCycle = buildTable(father);
		loadTable();
		
		//listeners
		buildListeners();
		
		
	}
	
	/**
	 * Character filter shared by the numeric cell editors. It keeps digits, '.', ',' and '-', so
	 * typing or pasting "1a2" leaves "12". e.text is replaced only when a character was dropped.
	 */
	private void buildListeners() {
		verList = new VerifyListener() {
			
			@Override
			public void verifyText(VerifyEvent e) {
				StringBuffer sb = new StringBuffer();
				boolean upd = false;
				for (char c : e.text.toCharArray()) {
					if (c>='0' && c<='9' || c=='.' || c==',' || c=='-')
						sb.append(c);
					else
						upd = true;
				}
				if (upd)
					e.text = sb.toString();				
			}
		};
		
	}

	/**
	 * Rebuilds every row from order.getPhases(), storing the phase as item data so the click
	 * handlers and updateTable can find it again. A null phase list leaves the table empty.
	 */
	private void loadTable() {
		if (tableCycle==null) return;
		tableCycle.removeAll();
		List<ProdOrderPhaseNG> ordPhase = order.getPhases();
		if (ordPhase == null)
			return;
		for (ProdOrderPhaseNG op : ordPhase) {
			if (op.isWip()) continue;
			// Matches by object identity, not equals.
			if (specificTask!=null && op != specificTask)
				continue;
			TableItem ti = new TableItem(tableCycle,SWT.NONE);
			ti.setText(buildPhaseItem(op));
			ti.setData(op);
			
			// Yellow marks a phase that has alternatives, meaning clicking column 0 can switch its
			// machine.
			if (op.getPhase().getAlternatives()!=null 
					&& !op.getPhase().getAlternatives().isEmpty())
				ti.setBackground(tableCycle.getDisplay().getSystemColor(SWT.COLOR_YELLOW));
			
			// Runs after the row colour, so the gray of column 14 replaces the yellow there.
			for (int i=0; i< colColor.length; i++)
				if (colColor[i]!=-1)
					ti.setBackground(i ,tableCycle.getDisplay().getSystemColor(colColor[i]));			
		}
	}
	
	/**
	 * Rewrites only the texts of the first row whose data is the same object as source. Row and
	 * cell colours keep the values that loadTable set.
	 */
	private void updateTable(ProdOrderPhaseNG source) {
		if (tableCycle==null) return;
		for (TableItem item : tableCycle.getItems()) {
			if (item.getData()==source) {
				item.setText(buildPhaseItem(source));
				break;
			}
		}
	}
	
	/**
	 * Builds the 15 cell texts in the same order as the column headers in buildTable.
	 */
	private String[] buildPhaseItem(ProdOrderPhaseNG orderPhase) {
		String[] txt = new String[15];
		txt[0] = orderPhase.getTool().getCode();
		txt[1] = orderPhase.getTool().getDescription();
		txt[2] = Optional.ofNullable(orderPhase.getOperation()).orElse("");
		// A null quantity shows 0 in both quantity columns instead of failing in the formatter.
		txt[3] = AppDefaults.QTY_FORMATTER.format(orderPhase.getQuantity() != null ? orderPhase.getQuantity() : 0);
		txt[4] = AppDefaults.QTY_FORMATTER.format(orderPhase.getQuantity() != null ? orderPhase.getWorkableQuantity() : 0);
		txt[5] = AppDefaults.UNIT_TIME_FORMATTER.format(orderPhase.getToolTime());
		txt[6] = orderPhase.getToolTimeType()!=null?orderPhase.getToolTimeType().toString():"";
		txt[7] = AppDefaults.NUM_OF_PEOPLE_FORMATTER.format(orderPhase.getMenNumber());
		txt[8] = AppDefaults.UNIT_TIME_FORMATTER.format(orderPhase.getSetupTime());
		txt[9] = orderPhase.getSetupTimeType()!=null?orderPhase.getSetupTimeType().toString():"";
		txt[10] = AppDefaults.SPC_TIME_FORMATTER.format(orderPhase.getToolTotalTime(),false);
		txt[11] = AppDefaults.SPC_TIME_FORMATTER.format(orderPhase.getSetupTotalTime(),false);
		// Shows a checked or unchecked ballot box as the exclusion flag; column 12 clicks toggle
		// it.
		txt[12] = (orderPhase.isExcluded()?"\u2611":"\u2610");
		txt[13] = orderPhase.getAnnotation()!=null?orderPhase.getAnnotation():"";
		// The label of the split action matches what manageSplit does: subsequence 1 shows
		// "Dividi" and splits, while 2 or more shows "Rimuovi" and removes.
		txt[14] = orderPhase.getSubsequence()>1?"Rimuovi":"Dividi";
		
		return txt;
	}
	
	private Table buildTable(Composite parent) {
		final Table table = new Table(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		String[] colName = new String[]{"Macc","Descrizione","Operazione","Qtà Totale","Qtà da Lav.","Tempo unit.Macc.","Tipo di Tempo","Numero Persone","Tempo Unit.Setup","Tipo di Tempo","Tempo Tot. Macchina","Tempo Tot.SetUp","Escluso","Note",""};
		int[] colWidth = new int[]{50,250,100,100,100,100,100,100,100,100,150,150,50,140,80};
		// Columns that are not set here keep style 0.
		int[] colStyle = new int[colName.length];
		colStyle[3]= SWT.RIGHT;
		colStyle[4]= SWT.RIGHT;
		colStyle[5]= SWT.RIGHT;
		colStyle[7]= SWT.RIGHT;
		colStyle[8]= SWT.RIGHT;
		colStyle[10]= SWT.RIGHT;
		colStyle[11]= SWT.RIGHT;
		colStyle[12]= SWT.LEFT;
		colStyle[13]= SWT.LEFT;
		colStyle[14]= SWT.CENTER;
		
		buildTableColumns(table,colName,colWidth,colStyle);
	    // cella editing
		final TableEditor editor = new TableEditor(table);
	    editor.horizontalAlignment = SWT.LEFT;
	    editor.grabHorizontal = true;
	    // Finds the clicked cell by scanning rows from the first visible one and testing each
	    // column's bounds against the click point. Columns 1, 2 and 4 have no case, so clicks on
	    // them do nothing.
	    table.addListener(SWT.MouseDown, new Listener() {
	    	  public void handleEvent(Event event) {
	    	    Rectangle clientArea = table.getClientArea();
	    	    Point pt = new Point(event.x, event.y);
	    	    int index = table.getTopIndex();
	    	    while (index < table.getItemCount()) {
	    	      boolean visible = false;
	    	      final TableItem item = table.getItem(index);
	    	      for (int i = 0; i < table.getColumnCount(); i++) {
	    	        Rectangle rect = item.getBounds(i);
	    	        if (rect.contains(pt)) {
	    	        	switch (i) {
	    	        	case 3: editQuantity(table,editor,item,i);
	    	        		break;
	    	        	case 5: editUnitTime(table,editor,item,i,false);
	    	        		break;
	    	        	case 6: editTimeType(table,editor,item,i,false);
	    	        		break;
	    	        	case 7: editNumOfPeople(table,editor,item,i);
	    	        		break;
	    	        	case 8: editUnitTime(table,editor,item,i,true);
	    	        		break;
	    	        	case 9: editTimeType(table,editor,item,i,true);
	    	        		break;
	    	        	case 10: editTotalTime(table,editor,item,i,false);
	    	        		break;
	    	        	case 11: editTotalTime(table,editor,item,i,true);
	    	        		break;
	    	        	case 12: editExclusion(item,i);
	    	        		break;
	    	        	case 13: editNote(item,i);
	    	        		break;
	    	        	case 14: manageSplit(item,i);
	    	        		break;
	    	        	case 0: selectAlternative(table,editor,item,i);
	    	        		break;
	    	        	}
	    	          return;
	    	        }
	    	        // Records whether any cell of this row is on screen. The first row with none
	    	        // ends the scan, so rows below the view are never tested.
	    	        if (!visible && rect.intersects(clientArea)) {
	    	          visible = true;
	    	        }
	    	      }
	    	      if (!visible)
	    	    	  return;
	    	      index++;
	    	    }
	    	  }
	    	});				
		return table;
	}
	
	/**
	 * Offers the primary tool at position 0 and the alternatives at positions 1 to n. Each
	 * position's phase is stored under its index as a string key. The chosen phase is passed to
	 * updatePCPhase.
	 */
	private void selectAlternative(final Table table, final TableEditor editor, final TableItem item, final int column) {
		final ProdOrderPhaseNG opp = (ProdOrderPhaseNG)item.getData();
		final List<PhaseOrderAlternativeNG> alternatives = opp.getPhase().getAlternatives();
		final PhaseOrderPrimaryNG primary = opp.getPhase();
		if (alternatives==null || alternatives.size()==0)
			return;
		final CCombo combo = new CCombo(table,SWT.SINGLE | SWT.READ_ONLY);
		combo.add(primary.getTool().getCode());
		combo.setData(Integer.toString(0),primary);
		// Stays 0, the primary, unless an alternative's tool equals the current tool. Example: the
		// current tool is the second alternative, so idx becomes 2.
		int idx = 0;
		for (int i = 0; i < alternatives.size();i++) {
			if (alternatives.get(i).getTool().equals(opp.getTool()))
				idx = i+1;
			combo.add(alternatives.get(i).getTool().getCode());
			combo.setData(Integer.toString(i+1),alternatives.get(i));
		}
		combo.setText(item.getText(column));
		Listener textListener = new Listener() {
			@Override
			public void handleEvent(Event e) {
				// Commits on focus loss or Return. When the update throws, the error is shown and
				// the combo stays open so the user can choose again.
				if (e.type == SWT.FocusOut || (e.type == SWT.Traverse && e.detail == SWT.TRAVERSE_RETURN)) {
					try {
						factory.updatePCPhase(context,opp, (PhaseNG)combo.getData(Integer.toString(combo.getSelectionIndex())));
					} catch (Exception ex) {
						FocusMessageDialog.openError(combo.getShell(), "Errore in fase di aggiornamento fase di lavoro", ex.toString());
						ex.printStackTrace();
						return;
					}
					combo.dispose ();
				}				
				else
					if (e.type == SWT.Traverse && e.detail == SWT.TRAVERSE_ESCAPE) {
						combo.dispose ();
						e.doit = false;
				}
			}
		};
		combo.addListener (SWT.FocusOut, textListener);
		combo.addListener (SWT.Traverse, textListener);
		editor.setEditor (combo, item, column);		
	    combo.setFocus ();
	    // Runs after setText, so the current tool's entry is what ends up selected.
	    combo.select(idx);
	}	
	

	
	/**
	 * Edits the total quantity in column 3. The text is checked and rewritten by formatQtyText
	 * before it is parsed and sent to updatePCQty.
	 */
	private void editQuantity(final Table table, final TableEditor editor, final TableItem item, final int column) {
		final ProdOrderPhaseNG opp = (ProdOrderPhaseNG)item.getData();
		final Text text = new Text(table, SWT.RIGHT);
		final Listener textListener = new Listener() {
			public void handleEvent(Event e) {
				if (e.type == SWT.FocusOut || (e.type == SWT.Traverse && e.detail == SWT.TRAVERSE_RETURN)) {
					// An invalid value returns without disposing, which leaves the cleared editor
					// open for another try.
					if (formatQtyText(text)) {
						String qty = text.getText();
						try {
							factory.updatePCQty(context,opp,FormatterUtil.getDefault().parseQuantity(qty));
						} catch (Exception ex) {
							FocusMessageDialog.openError(text.getShell(), "Errore in fase di aggiornamento quantità", ex.toString());
							ex.printStackTrace();
							return;
						}
						text.dispose ();
					} else
						return;
				} else
					if (e.type == SWT.Traverse && e.detail == SWT.TRAVERSE_ESCAPE) {
						text.dispose ();
						e.doit = false;
				}
			}
		};
		text.addVerifyListener(verList);
		text.addListener (SWT.FocusOut, textListener);
		text.addListener (SWT.Traverse, textListener);
		editor.setEditor (text, item, column);		
		text.setText (item.getText (column));
		text.selectAll ();
	    text.setFocus ();
	}
	
	/**
	 * Edits the machine or setup unit time depending on setup. The time type already on the phase
	 * for that kind is sent back unchanged along with the new value.
	 */
	private void editUnitTime(final Table table, final TableEditor editor, final TableItem item, final int column, final boolean setup) {
		final ProdOrderPhaseNG opp = (ProdOrderPhaseNG)item.getData();
		final Text text = new Text(table, SWT.RIGHT);
		Listener textListener = new Listener() {
			public void handleEvent(Event e) {
				if (e.type == SWT.FocusOut || (e.type == SWT.Traverse && e.detail == SWT.TRAVERSE_RETURN)) {
					if (formatUnitTimeText(text)) {
						String time = text.getText();
						try {
							factory.updatePCUnitTime(context,opp,FormatterUtil.getDefault().parseUnitTime(time),setup?opp.getSetupTimeType():opp.getToolTimeType(),setup);
						} catch (Exception ex) {
							FocusMessageDialog.openError(text.getShell(), "Errore in fase di aggiornamento tempo unitario", ex.toString());
							ex.printStackTrace();
							return;
						}
						text.dispose ();
					} else
						return;
				} else
					if (e.type == SWT.Traverse && e.detail == SWT.TRAVERSE_ESCAPE) {
						text.dispose ();
						e.doit = false;
				}
			}
		};
		text.addVerifyListener(verList);
		text.addListener (SWT.FocusOut, textListener);
		text.addListener (SWT.Traverse, textListener);
		editor.setEditor (text, item, column);		
		text.setText (item.getText (column));
		text.selectAll ();
	    text.setFocus ();
	}
	
	/**
	 * Lists every TimeType in enum order, keyed by its position. On commit the selected position
	 * is turned back into the enum value and sent as the new machine or setup time type.
	 */
	private void editTimeType(final Table table, final TableEditor editor, final TableItem item, final int column, final boolean setup) {
		final ProdOrderPhaseNG opp = (ProdOrderPhaseNG)item.getData();
		final CCombo combo = new CCombo(table,SWT.SINGLE | SWT.READ_ONLY);
		int position = 0;
		for (TimeType tt : TimeType.values()) {
			combo.add(tt.toString());
			combo.setData(Integer.toString(position++),tt);
		}
		Listener textListener = new Listener() {
			@Override
			public void handleEvent(Event e) {
				if (e.type == SWT.FocusOut || (e.type == SWT.Traverse && e.detail == SWT.TRAVERSE_RETURN)) {
					try {
						TimeType tt = (TimeType)combo.getData(Integer.toString(combo.getSelectionIndex()));
						factory.updatePCTimeType(context,opp,tt,setup);
					} catch (Exception ex) {
						FocusMessageDialog.openError(combo.getShell(), "Errore in fase di aggiornamento tipo di tempo", ex.toString());
						ex.printStackTrace();
						return;
					}
					combo.dispose ();
				} else
					if (e.type == SWT.Traverse && e.detail == SWT.TRAVERSE_ESCAPE) {
						combo.dispose ();
						e.doit = false;
				}

			}
		};
		combo.addListener (SWT.FocusOut, textListener);
		combo.addListener (SWT.Traverse, textListener);
		editor.setEditor (combo, item, column);		
		// Preselects the entry whose text equals the one currently shown in the cell.
		combo.setText (item.getText (column));
	    combo.setFocus ();
	}
	
	/**
	 * Edits the number of people in column 7 through the NUM_OF_PEOPLE_FORMATTER round-trip and
	 * updateNumOfPeople.
	 */
	private void editNumOfPeople(final Table table, final TableEditor editor, final TableItem item, final int column) {
		final ProdOrderPhaseNG opp = (ProdOrderPhaseNG)item.getData();
		final Text text = new Text(table, SWT.RIGHT);
		Listener textListener = new Listener() {
			public void handleEvent(Event e) {
				if (e.type == SWT.FocusOut || (e.type == SWT.Traverse && e.detail == SWT.TRAVERSE_RETURN)) {
					if (formatNumOfPeopleText(text)) {
						String people = text.getText();
						try {
							factory.updateNumOfPeople(context,opp,FormatterUtil.getDefault().parseNumOfPeople(people));
						} catch (Exception ex) {
							FocusMessageDialog.openError(text.getShell(), "Errore in fase di aggiornamento numero di persone", ex.toString());
							ex.printStackTrace();
							return;
						}
						text.dispose ();
					} else
						return;
				} else
					if (e.type == SWT.Traverse && e.detail == SWT.TRAVERSE_ESCAPE) {
						text.dispose ();
						e.doit = false;
				}
			}
		};
		text.addVerifyListener(verList);
		text.addListener (SWT.FocusOut, textListener);
		text.addListener (SWT.Traverse, textListener);
		editor.setEditor (text, item, column);		
		text.setText (item.getText (column));
		text.selectAll ();
	    text.setFocus ();
	}
	
	/**
	 * Edits the machine or setup total time. No character filter is attached, so the text is
	 * checked only by formatSpcTimeText when the edit is committed.
	 */
	private void editTotalTime(final Table table, final TableEditor editor, final TableItem item, final int column, final boolean setup) {
		final ProdOrderPhaseNG opp = (ProdOrderPhaseNG)item.getData();
		final Text text = new Text(table, SWT.RIGHT);
		Listener textListener = new Listener() {
			public void handleEvent(Event e) {
				if (e.type == SWT.FocusOut || (e.type == SWT.Traverse && e.detail == SWT.TRAVERSE_RETURN)) {
					if (formatSpcTimeText(text)) {
						String time = text.getText();
						try {
							factory.updatePCTotalTime(context,opp,FormatterUtil.getDefault().parseSpcTime(time),setup);
						} catch (Exception ex) {
							FocusMessageDialog.openError(text.getShell(), "Errore in fase di aggiornamento tempo unitario", ex.toString());
							ex.printStackTrace();
							return;
						}
						text.dispose ();
					} else
						return;
				} else
					if (e.type == SWT.Traverse && e.detail == SWT.TRAVERSE_ESCAPE) {
						text.dispose ();
						e.doit = false;
				}
			}
		};
		text.addListener (SWT.FocusOut, textListener);
		text.addListener (SWT.Traverse, textListener);
		editor.setEditor (text, item, column);		
		text.setText (item.getText (column));
		text.selectAll ();
	    text.setFocus ();
	}

	
	/**
	 * Opens a modal annotation dialog with the current note. updatePCAnnotation is called only
	 * when the dialog closes with OK.
	 */
	private void editNote(final TableItem item, final int column) {
		final ProdOrderPhaseNG opp = (ProdOrderPhaseNG)item.getData();
		final AnnotationDialog noteDiag = new AnnotationDialog(item.getParent().getShell(),opp.getAnnotation());
		if (noteDiag.open() == Dialog.OK)
			try {
				factory.updatePCAnnotation(context, opp, noteDiag.getNote());
			} catch (Exception ex) {
				FocusMessageDialog.openError(noteDiag.getShell(),"Errore in fase di aggiornamento delle note", ex.toString());
				ex.printStackTrace();
				return;
			}

	}
	
	/**
	 * The flag asks to split when the subsequence is below 2 and to remove otherwise. Example:
	 * subsequence 1 sends true, and subsequence 3 sends false.
	 */
	private void manageSplit(final TableItem item,final int column) {
		final ProdOrderPhaseNG opp = (ProdOrderPhaseNG)item.getData();
		try {
			factory.managePCSplit(context,opp,opp.getSubsequence()<2);
		} catch (Exception ex) {
			FocusMessageDialog.openError(tableCycle.getShell(), "Errore in fase di gestione della riga splittata", ex.toString());
			ex.printStackTrace();
			return;
		}
		
	}
	
	/**
	 * Toggles exclusion by sending the opposite of the current flag; the checkbox text changes
	 * only when the row event arrives.
	 */
	private void editExclusion(final TableItem item, final int column) {
		final ProdOrderPhaseNG opp = (ProdOrderPhaseNG)item.getData();
		try {
			factory.updatePCExcluded(context,opp,!opp.isExcluded());
		} catch (Exception ex) {
			FocusMessageDialog.openError(tableCycle.getShell(), "Errore in fase di aggiornamento del flag di esclusione", ex.toString());
			ex.printStackTrace();
			return;
		}
	}
	
	private boolean formatQtyText(Text txt) {
		return formatText(txt,AppDefaults.QTY_FORMATTER);
	}
	
	private boolean formatNumOfPeopleText(Text txt) {
		return formatText(txt,AppDefaults.NUM_OF_PEOPLE_FORMATTER);
	}

	private boolean formatUnitTimeText(Text txt) {
		return formatText(txt,AppDefaults.UNIT_TIME_FORMATTER);
	}
	
	/**
	 * Works like formatText but with SPC_TIME_FORMATTER, whose format call takes an extra false
	 * argument. Empty text passes unchecked.
	 */
	private boolean formatSpcTimeText(Text txt) {
		if (txt.getText().isEmpty()) return true;
		try {
			String t = AppDefaults.SPC_TIME_FORMATTER.format(AppDefaults.SPC_TIME_FORMATTER.parse(txt.getText()),false);
			if (!t.equals(txt.getText()))
				txt.setText(t);
			return true;
		} catch(Exception ex) {
			FocusMessageDialog.openError(tableCycle.getShell(), "Errore!", "Valore non non valido! "+txt.getText());
			txt.setFocus ();
			txt.setText("");
			return false;
		}
	}
	
	/**
	 * Normalises the text by parsing it and formatting the number again. NumberFormat.parse reads
	 * only a leading number, so "1-2" parses to 1 and is rewritten as that number's formatted
	 * form. Empty text returns true unchanged. A parse failure shows an error, clears the field,
	 * keeps focus and returns false.
	 */
	private boolean formatText(Text txt,NumberFormat formatter) {
		if (txt.getText().isEmpty()) return true;
		try {
			String t =formatter.format(formatter.parse(txt.getText()));
			if (!t.equals(txt.getText()))
				txt.setText(t);
			return true;
		} catch (Exception ex) {
			FocusMessageDialog.openError(tableCycle.getShell(), "Errore!", "Valore non non valido! "+txt.getText());
			txt.setFocus ();
			txt.setText("");
			return false;
		}
	}
	
	/**
	 * The width and style arrays must be at least as long as colName, one entry per column in
	 * header order.
	 */
	private void buildTableColumns(Table table, String[] colName,int[] colWidth,int[] colStyle) {
		for (int i = 0; i< colName.length;i++) {
			final TableColumn column = new TableColumn(table, colStyle[i]);
			column.setText(colName[i]);
			column.setWidth(colWidth[i]);
		}
	}

	@Override
	public void initPanel(Context context, OrderFactory oFactory,TaskFactory tFactory,ArticleFactory aFactory) { 
	    this.context = context;
		this.factory = oFactory;
		this.orderEvtSupport = new OrderOngoingEventAdapter() {
			@Override
			public void orderPCMod(OrderEvent oe) {
				// A change to the whole cycle of this order reloads every row, which also
				// reapplies the colours.
				if (!oe.getSource().equals(order)) return;
				loadTable();
			}
			@Override
			public void updateOrderPCRow(OrderPCEvent oe) {
				// A single-row change touches only the matching row. In single-task mode, events
				// for other phases are ignored.
				if (!oe.getSource().getOrder().equals(order)) return;
				if (specificTask!=null && !oe.getSource().equals(specificTask))
					return;
				updateTable(oe.getSource());
			}
		};
		this.factory.addOngoingOrderListener(orderEvtSupport);
		
	}

	@Override
	public void closePanel() {
		try {
			if (this.orderEvtSupport!=null)
				this.factory.removeOngoingOrderListener(orderEvtSupport);
		} catch (Exception ex) {};	
		
	}

}
