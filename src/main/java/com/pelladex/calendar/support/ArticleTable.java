/*
 * Builds an SWT article search panel: a filter bar with code, description and pattern inputs plus
 * a find button, above an eleven-column JFace table of articles with stock and break data.
 * createPartControl must run before the getters or any search, since it creates the widgets and
 * assigns the viewer and default control. A search turns the inputs and the fixed article type
 * into an ArticleFilter and sets it as the viewer input. The content provider passes that filter
 * to the factory, stores it there as the default filter and shows the rows the factory returns.
 * The label provider, editing support and comparators all use column indexes 0 to 10 in the order
 * of the titles array.
 */
package com.pelladex.calendar.support;

import com.pelladex.common.AppDefaults;
import com.pelladex.common.ViewSortProvider;
import com.pelladex.dbmodel.managers.ArticleFactory;
import com.pelladex.dbmodel.managers.filters.ArticleFilter;
import com.pelladex.dbmodel.tables.Article;
import com.pelladex.dbmodel.tables.ArticleFamily;
import com.pelladex.dbmodel.tables.ArticlePatternNG;
import com.pelladex.dbmodel.tables.ArticleStock;
import com.pelladex.videosupport.FocusMessageDialog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.net.URL;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class ArticleTable 
{

	/**
	 * Stays null until loadBody runs; the content provider, the editing support and the search
	 * handler all dereference it.
	 */
	private       TableViewer     viewer          = null;
	/**
	 * Assigned to the code text field by loadTop and returned by getDftControl; null before
	 * createPartControl.
	 */
	private       Control         dftControl      = null;
	
	/** Tipo articolo impostato nel filtro di ricerca */
	private final ArticleFilter.Type             articleType;
	/**
	 * Source of both the table rows and the pattern list; getElements also overwrites its default
	 * data filter on every load.
	 */
	private final ArticleFactory      factory;


	/**
	 * Creates no widgets; createPartControl builds the UI afterwards.
	 */
	public ArticleTable(final ArticleFilter.Type articleType, final ArticleFactory factory)
	{
		this.articleType = articleType;
		this.factory     = factory;
	}

	//	ViewLabel: utilizzata per la definizione del contenuto delle celle
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider 
	{
		/**
		 * The index is the column's creation index, matching the titles in createColumns, so
		 * reordering columns on screen does not change it. Columns 2 to 6 return an empty string
		 * when the article has no stock record or the field is null, so an article without stock
		 * shows five blank cells.
		 */
		public String getColumnText(Object obj, int index) 
		{
		    if (obj instanceof Article a)
		    {
		        switch (index)
			    {
			    case 0: return a.getCode();
			    case 1: return a.getDescription();
                
                case 2:     // Giacenza
                {
                    ArticleStock as = null;
                    if ((as = a.getStock()) == null) return "";
                    return as.getStock() == null ? "" : AppDefaults.QTY_FORMATTER.format(as.getStock());
                }

                case 3:     // Data Primo Negativo Pessimista
                {
                    ArticleStock as = null;
                    if ((as = a.getStock()) == null) return "";
                    return as.getPesBreakDate() == null ? "" : AppDefaults.DATE_FORMATTER.format(as.getPesBreakDate());
                }

                case 4:     // Quantità Primo Negativo Pessimista
                {
                    ArticleStock as = null;
                    if ((as = a.getStock()) == null) return "";
                    return as.getPesBreakQty() == null ? "" : AppDefaults.QTY_FORMATTER.format(as.getPesBreakQty());
                }

                case 5:     // Data Primo Negativo Ottimista
                {
                    ArticleStock as = null;
                    if ((as = a.getStock()) == null) return "";
                    return (as.getOptBreakDate() == null ? "" : AppDefaults.DATE_FORMATTER.format(as.getOptBreakDate()));
                }

                case 6:     // Quantità Primo Negativo Ottimista
                {
                    ArticleStock as = null;
                    if ((as = a.getStock()) == null) return "";
                    return (as.getOptBreakQty() == null ? "" : AppDefaults.QTY_FORMATTER.format(as.getOptBreakQty()));
                }

                // Family and pattern columns show blank when the reference is missing.
                case 7: return a.getFamily() != null ? a.getFamily().getCode() : "";
                case 8: return a.getFamily() != null ? a.getFamily().getDescription() : "";
                case 9: return a.getPattern() != null ? a.getPattern().getCode() : "";
                case 10: return AppDefaults.QTY_FORMATTER.format(a.getPalletPcs());
			    }
			}
			// Reached for non-Article elements and for any index above 10.
			return getText(obj);
		}

		public Image getColumnImage(Object element, int columnIndex) 
		{
			// No per-column icons; defers to LabelProvider's element image.
			return getImage(element);
		}
	}


	//	ViewContentProvider : utilizzata per il caricamento del contenuto tabellare
	class ViewContentProvider implements IStructuredContentProvider, PropertyChangeListener 
	{

		/**
		 * The argument is whatever was passed to setInput, so it is null at startup and an
		 * ArticleFilter after a search. The filter is stored in the factory first and then read
		 * back for the query, so the factory's default filter always reflects the last load. On
		 * failure an error dialog is shown and null is returned.
		 */
		public Object[] getElements(Object filter) 
		{
			try 
			{
				ArticleFilter af = null;
				// Any input that is not an ArticleFilter, including null, is treated as no filter.
				if ((filter != null) && (filter instanceof ArticleFilter)) af = (ArticleFilter) filter;
				factory.setDefaultDataFilter(af);
				return factory.getElements(factory.getDefaultDataFilter()).toArray();
			} 
			catch (Exception e) 
			{
				FocusMessageDialog.openError(viewer.getControl().getShell(), "Errore!", e.toString());
				e.printStackTrace();
				return null;
			}
		}

		public void dispose() {}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}

        /**
         * A refresh makes JFace call getElements again with the current input, so the rows are
         * reloaded with the same filter.
         */
        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            viewer.refresh();
        }
	}

	/**
	 * Lays out one column with the filter bar on top and the table below. An exception is shown in
	 * a dialog; widgets made before it remain, so if loading patterns fails in loadTop, loadBody
	 * never runs and the viewer stays null.
	 */
	public void createPartControl(Composite parent) 
	{
		try 
		{
			parent.setLayout(new GridLayout(1, false));
			loadTop(parent);
			loadBody(parent);
		} 
		catch (Exception e) 
		{
			FocusMessageDialog.openError(parent.getShell(), "Errore!", e.toString());
			e.printStackTrace();
		}
	}

	private void loadBody(Composite parent) 
	{
		// MULTI allows several selected rows and FULL_SELECTION highlights the whole row.
		int style = SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION;

		viewer = new TableViewer(parent, style);
		// The viewer field must already be assigned here, because buildEditor reads the field
		// rather than the parameter.
		createColumns(viewer);
		
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.setLabelProvider(new ViewLabelProvider());
		viewer.setContentProvider(new ViewContentProvider());
		// Setting a null input triggers a refresh, so the factory is queried once at startup with
		// a null default filter.
		viewer.setInput(null);
        
	}

	private void createColumns(TableViewer vw) 
	{

		// titles, bounds and style are parallel arrays indexed by column; all must keep eleven
		// entries in the same order as the label provider switch and the comparator array.
		String[] titles = { "Articolo", "Descrizione", "Giacenza", "Primo Neg.Pess.", "Quantit\u00e0", "Primo Neg.Ott.", "Quantit\u00e0", "Famiglia", "Descrizione", "For.","Pall."};
		int[] bounds = {    100,         350,           150,         150,                150,           150,                 150,        50,          350,              40,   100            };
		// Numeric and date columns are right-aligned; text columns use the default alignment.
		int[] style  = {
		        SWT.NONE,
		        SWT.NONE,
		        SWT.RIGHT,
                SWT.RIGHT,
                SWT.RIGHT,
                SWT.RIGHT,
                SWT.RIGHT,
                SWT.NONE,
                SWT.NONE,
                SWT.NONE,
                SWT.RIGHT
		};
		
		// Kept so ViewSortProvider can pair each header with the comparator at the same index.
		TableColumn[] columns = new TableColumn[titles.length];
				
		// Eseguo il build dei comparatori
		Comparator<Object>[] comparator = buildComparator();
		
		// Creo le colonne tabella	
		for (int i = 0; i < titles.length; i++) 
		{
			TableViewerColumn column = new TableViewerColumn(vw, style[i]);
			column.getColumn().setText(titles[i]);
			column.getColumn().setWidth(bounds[i]);
			column.getColumn().setResizable(true);
			// Users may drag columns to a new position; the index i given to buildEditor stays
			// bound to the column.
			column.getColumn().setMoveable(true);
			// Setto editor
			column.setEditingSupport(buildEditor(i));
			columns[i] = column.getColumn();
		}

		// Rendo visibili intestazioni e linee della table
		Table table = vw.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);


		// Setto il provider dei comparatori intelligenti
		vw.setComparator(new ViewSortProvider(vw,columns,comparator));

	}
	

	/**
	 * Each column gets its own editing support, fixed to the column index. Every cell is editable
	 * and shows the same text as the label provider, but setValue ignores the entered value, so
	 * the articles are never changed by editing.
	 */
	private EditingSupport buildEditor(final int index) 
	{
		// Cell editor impostato
		return new EditingSupport(viewer) 
		{
			// Created when buildEditor is called, one text editor per column, on the viewer's
			// table.
			private final CellEditor cellEditor = new TextCellEditor(viewer.getTable());
			protected CellEditor getCellEditor(Object element) 
			{
				return cellEditor;
			}

			protected boolean canEdit(Object element) 
			{
				return true;
			}

			protected Object getValue(Object element) 
			{
		        // Mirrors getColumnText case by case, so both must change together when a column
		        // is added.
		        if (element instanceof Article a)
		        {
                    switch (index) 
                    {
                    case 0: return a.getCode();
                    case 1: return a.getDescription();
                
                    case 2:     // Giacenza
                    {
                        ArticleStock as = null;
                        if ((as = a.getStock()) == null) return "";
                        return as.getStock() == null ? "" : AppDefaults.QTY_FORMATTER.format(as.getStock());
                    }

                    case 3:     // Data Primo Negativo Pessimista
                    {
                        ArticleStock as = null;
                        if ((as = a.getStock()) == null) return "";
                        return as.getPesBreakDate() == null ? "" : AppDefaults.DATE_FORMATTER.format(as.getPesBreakDate());
                    }

                    case 4:     // Quantità Primo Negativo Pessimista
                    {
                        ArticleStock as = null;
                        if ((as = a.getStock()) == null) return "";
                        return as.getPesBreakQty() == null ? "" : AppDefaults.QTY_FORMATTER.format(as.getPesBreakQty());
                    }

                    case 5:     // Data Primo Negativo Ottimista
                    {
                        ArticleStock as = null;
                        if ((as = a.getStock()) == null) return "";
                        return (as.getOptBreakDate() == null ? "" : AppDefaults.DATE_FORMATTER.format(as.getOptBreakDate()));
                    }

                    case 6:     // Quantità Primo Negativo Ottimista
                    {
                        ArticleStock as = null;
                        if ((as = a.getStock()) == null) return "";
                        return (as.getOptBreakQty() == null ? "" : AppDefaults.QTY_FORMATTER.format(as.getOptBreakQty()));
                    }

                    case 7: return a.getFamily() != null ? a.getFamily().getCode() : "";
                    case 8: return a.getFamily() != null ? a.getFamily().getDescription() : "";
                    case 9: return a.getPattern() != null ? a.getPattern().getCode() : "";
                    case 10: return AppDefaults.QTY_FORMATTER.format(a.getPalletPcs());
                    }
		        }
                // Non-Article elements and unknown indexes open the editor with empty text.
                return "";
			}

			protected void setValue(Object element, Object value) 
			{}
		};
	}
	
	/**
	 * The generic array is built from a raw Comparator array, which needs the unchecked
	 * suppression.
	 */
	@SuppressWarnings("unchecked")
	private Comparator<Object>[] buildComparator() 
	{
		// One comparator per column, in the same order as the titles; code and description use
		// case-sensitive String ordering.
		Comparator<Article> c0 = new Comparator<Article>() 
		{
			public int compare(Article o1, Article o2) 
			{
				return o1.getCode().compareTo(o2.getCode());
			}
		};
		
		Comparator<Article> c1 = new Comparator<Article>() 
		{
			public int compare(Article o1,Article o2) 
			{
				return o1.getDescription().compareTo(o2.getDescription());
			}
		};

		// A missing stock record and a null value are treated alike and sort before any number,
		// two missing values being equal. Stocks of null, 5 and 2 sort ascending as null, 2, 5.
		Comparator<Article> c2 = new Comparator<Article>()
		{
			public int compare(Article o1,Article o2)
			{
			    BigDecimal s1 = (o1.getStock() == null ? null : o1.getStock().getStock());
			    BigDecimal s2 = (o2.getStock() == null ? null : o2.getStock().getStock());
				if (s1 == null && s2 == null) return 0;
				if (s1 == null) return -1;
				if (s2 == null) return  1;
				return s1.compareTo(s2);
			}
		};
		
        // Dates compare chronologically, with articles lacking a date placed first.
        Comparator<Article> c3 = new Comparator<Article>()
        {
            public int compare(Article o1,Article o2)
            {
                LocalDate s1 = (o1.getStock() == null ? null : o1.getStock().getPesBreakDate());
                LocalDate s2 = (o2.getStock() == null ? null : o2.getStock().getPesBreakDate());
                if (s1 == null && s2 == null) return 0;
                if (s1 == null) return -1;
                if (s2 == null) return  1;
                return s1.compareTo(s2);
            }
        };
        
        Comparator<Article> c4 = new Comparator<Article>()
        {
            public int compare(Article o1,Article o2)
            {
                BigDecimal s1 = (o1.getStock() == null ? null : o1.getStock().getPesBreakQty());
                BigDecimal s2 = (o2.getStock() == null ? null : o2.getStock().getPesBreakQty());
                if (s1 == null && s2 == null) return 0;
                if (s1 == null) return -1;
                if (s2 == null) return  1;
                return s1.compareTo(s2);
            }
        };
        
        Comparator<Article> c5 = new Comparator<Article>()
        {
            public int compare(Article o1,Article o2)
            {
                LocalDate s1 = (o1.getStock() == null ? null : o1.getStock().getOptBreakDate());
                LocalDate s2 = (o2.getStock() == null ? null : o2.getStock().getOptBreakDate());
                if (s1 == null && s2 == null) return 0;
                if (s1 == null) return -1;
                if (s2 == null) return  1;
                return s1.compareTo(s2);
            }
        };
        
        Comparator<Article> c6 = new Comparator<Article>()
        {
            public int compare(Article o1,Article o2)
            {
                BigDecimal s1 = (o1.getStock() == null ? null : o1.getStock().getOptBreakQty());
                BigDecimal s2 = (o2.getStock() == null ? null : o2.getStock().getOptBreakQty());
                if (s1 == null && s2 == null) return 0;
                if (s1 == null) return -1;
                if (s2 == null) return  1;
                return s1.compareTo(s2);
            }
        };

        // Articles without a family sort before any family; families are then ordered by code.
        Comparator<Article> c7 = new Comparator<Article>()
        {
            public int compare(Article o1,Article o2)
            {
                ArticleFamily f1 = o1.getFamily();
                ArticleFamily f2 = o2.getFamily();
                if (f1 == null && f2 == null) return 0;
                if (f1 == null) return -1;
                if (f2 == null) return  1;
                return f1.getCode().compareTo(f2.getCode());
            }
        };
        
        // Same null rule as the family code comparator, but ordered by family description.
        Comparator<Article> c8 = new Comparator<Article>()
        {
            public int compare(Article o1,Article o2)
            {
                ArticleFamily f1 = o1.getFamily();
                ArticleFamily f2 = o2.getFamily();
                if (f1 == null && f2 == null) return 0;
                if (f1 == null) return -1;
                if (f2 == null) return  1;
                return f1.getDescription().compareTo(f2.getDescription());
            }
        };

        // Articles without a pattern come first; patterns are ordered by code.
        Comparator<Article> c9 = new Comparator<Article>()
        {
            public int compare(Article o1,Article o2)
            {
                ArticlePatternNG p1 = o1.getPattern();
                ArticlePatternNG p2 = o2.getPattern();
                if (p1 == null && p2 == null) return 0;
                if (p1 == null) return -1;
                if (p2 == null) return  1;
                return p1.getCode().compareTo(p2.getCode());
            }
        };

        // BigDecimal compareTo ignores scale, so 2.0 and 2.00 pallet pieces compare as equal.
        Comparator<Article> c10 = new Comparator<Article>()
        {
            public int compare(Article o1,Article o2)
            {
                BigDecimal b1 = o1.getPalletPcs();
                BigDecimal b2 = o2.getPalletPcs();
                if (b1 == null && b2 == null) return 0;
                if (b1 == null) return -1;
                if (b2 == null) return  1;
                return b1.compareTo(b2);
            }
        };

        // Position in this array is the column index; it must match titles in createColumns.
        return new Comparator[] {c0,c1,c2,c3,c4,c5,c6,c7,c8,c9,c10};

	}
	
	/**
	 * Seven grid cells hold the three label and input pairs plus the find button, one row in all.
	 * Exceptions from loading patterns propagate to createPartControl.
	 */
	private void loadTop(Composite parent) throws Exception 
	{
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout(7, false));
		c.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
        
		Label l = new Label(c, SWT.NONE);
		l.setText("Codice");
		final Text sCode = new Text(c, SWT.BORDER);
		sCode.setToolTipText("Inserire il codice articolo da ricercare (o parte di esso)");
		// Code input is limited to 15 characters and description to 35.
		sCode.setTextLimit(15);
		

		l = new Label(c, SWT.NONE);
		l.setText("Descrizione");
		final Text sDescription = new Text(c, SWT.BORDER);
		sDescription.setToolTipText("Inserire la descrizione articolo da ricercare (o parte di essa)");
		sDescription.setTextLimit(35);
		sDescription.addVerifyListener(new VerifyListener()
		{
			public void verifyText(VerifyEvent e) 
			{
				// Typed or pasted text is upper-cased before insertion, so the description filter
				// is always upper case; the code field has no such listener.
				e.text = e.text.toUpperCase();
			}
		});

		l = new Label(c, SWT.NONE);
		l.setText("For");
		final Combo cPatterns = new Combo(c, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		// Entry 0 is TUTTI with null data; selecting it by default means no pattern filter.
		loadComboPatterns(cPatterns);
		cPatterns.select(0);
		
		Button bFind = new Button(c, SWT.PUSH);
		// The resource manager is tied to the composite, so the button image is released when the
		// composite is disposed.
		ResourceManager resourceManager = new LocalResourceManager(JFaceResources.getResources(), c);
		Bundle bundle = FrameworkUtil.getBundle(getClass());
		URL url = FileLocator.find(bundle, new Path("icons/find.png"), null);
		ImageDescriptor imageDescriptor = ImageDescriptor.createFromURL(url);
		bFind.setImage(resourceManager.create(imageDescriptor));
		bFind.setToolTipText("Ricerca i dati");

		// Creo l'handler di esecuzione ricerca
		SelectionAdapter handler = new SelectionAdapter() 
		{
			public void widgetSelected(SelectionEvent e) 
			{
				operate(e);
			}

			// On a Text widget default selection fires on Enter, so pressing Enter in either field
			// runs the search.
			public void widgetDefaultSelected(SelectionEvent e) 
			{
				operate(e);
			}

			private void operate(SelectionEvent e) 
			{
				// A search needs at least one filter; with both texts empty and TUTTI selected a
				// warning is shown and the table keeps its rows. A code of AB alone is enough.
				if (sCode.getText().isEmpty() && sDescription.getText().isEmpty() && cPatterns.getSelectionIndex() == 0) 
				{
					FocusMessageDialog.openWarning(e.display.getActiveShell(), "Attenzione!", "Inserire almeno un filtro di ricerca");
					return;
				}
				ArticleFilter af = new ArticleFilter();
				af.setCode(sCode.getText());
                af.setType(articleType);
				af.setDescription(sDescription.getText());
				// The pattern is looked up by the selection index as a string key; index 0 yields
				// null. Selecting entry 2 returns the pattern at list position 1.
				af.setPattern((ArticlePatternNG) cPatterns.getData(Integer.toString(cPatterns.getSelectionIndex())));
				// Ricarico la tabella
				viewer.setInput(af);
			}
		};

		// The same handler serves both text fields and the button.
		sCode.addSelectionListener(handler);
		sDescription.addSelectionListener(handler);
		bFind.addSelectionListener(handler);

		dftControl = sCode;

	}

	/**
	 * Keys "0" to "n" match combo indexes because items are added in list order right after TUTTI.
	 * The combo is read-only, so no other index can appear.
	 */
	private void loadComboPatterns(Combo combo) throws Exception 
	{
		combo.add("TUTTI");
		combo.setData("0", null);
        List<?> patterns = this.factory.getPatterns();
        for (int i = 0; i < patterns.size(); i++)
		{
		    ArticlePatternNG t = (ArticlePatternNG) patterns.get(i);
			combo.add(t.getCode());
			combo.setData(Integer.toString(i+1), t);
		}
	}
	
	/**
	 * Returns null until createPartControl has run loadTop.
	 */
	public Control getDftControl()
	{
		return dftControl;
	}

	/**
	 * Returns null until createPartControl has run loadBody.
	 */
	public TableViewer getViewer() 
	{
		return viewer;
	}

}
