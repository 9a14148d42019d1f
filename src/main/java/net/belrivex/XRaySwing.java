/*
 * Builds a single Swing window for editing per-profile block visibility and a few options stored
 * in XRayCore.config. Blocks arrive through addListEntry into a shared static XRayListModel, which
 * keeps display names sorted and disambiguates duplicates. A FilterListModel listens to it,
 * exposes only the rows matching the search text, and maps each visible row back to a source
 * index. Clicks on the check box area, the space key and the cell renderer all translate view rows
 * through toSourceIndex before reading or toggling visibility in the selected profile.
 */
package net.belrivex;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import net.belrivex.installer.XRayInstaller;

import unnamed.XRayProfile;

@SuppressWarnings("serial")
public final class XRaySwing
{

	/**
	 * Creates the window on the first call and only brings it to the front afterwards; running
	 * through invokeLater keeps all Swing access on the event thread.
	 */
	public static void show()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public final void run()
			{
				if (XRaySwing.theXraySwing == null)
				{
					XRaySwing.theXraySwing = new XRaySwing();
				}
				
				XRaySwing.theXraySwing.theFrame.setVisible(true);
				XRaySwing.theXraySwing.theFrame.toFront();
			}
		});
	}
	
	/**
	 * May be called from any thread; the entry is inserted later on the event thread, and the
	 * filter model refreshes through its listener.
	 */
	public static void addListEntry(final String blockName, final String displayName)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public final void run()
			{
				XRaySwing.xRayListModel.addEntry(blockName, displayName);
			}
		});
	}	
	
	private XRaySwing()
	{
		this.theFrame = new JFrame("XRay v61-1132");
		this.theFrame.setIconImage(Toolkit.getDefaultToolkit().createImage(XRayInstaller.class.getResource("favicon.png")));
		
		final JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		//build search panel
		final JTextField searchField = new JTextField();
		
		// Accepts a name when the search text is empty or occurs in it ignoring case, so 'ore'
		// matches 'Iron Ore'.
		blockModel.setFilter(new ElementFilter()
		{
			@Override
			public final boolean accept(Object element)
			{
				String displayName = (String)element;
				
				if (!searchField.getText().isEmpty() && !displayName.toLowerCase().contains(searchField.getText().toLowerCase()))
					return false;
				
				return true;
			}
		});		
		
		// Every edit of the search text recomputes the visible rows; the selection is cleared
		// because old view indices would point at different blocks.
		searchField.getDocument().addDocumentListener(new DocumentListener()
		{
			public final void insertUpdate(DocumentEvent e)
			{
				FilterListModel.refresh(blockModel);
				blocksList.clearSelection();
			}
			
			public final void removeUpdate(DocumentEvent e)
			{
				FilterListModel.refresh(blockModel);
				blocksList.clearSelection();
			}

			public final void changedUpdate(DocumentEvent e) {}
		});
		
		JPanel filterPanel = new JPanel(new BorderLayout(5, 5));
		
		final JComboBox profileBox = new JComboBox(new Vector<String>(XRayCore.config.getProfileNames()));
		
		profileBox.addItemListener(new ItemListener()
		{
			public final void itemStateChanged(ItemEvent event)
			{
				// Only SELECTED loads a profile: the DESELECTED event for the previous item would
				// load it a second time. A DESELECTED that leaves nothing selected clears the list.
				if (event.getStateChange() == ItemEvent.SELECTED)
					xRayListModel.setProfile(event.getItem() != null ? XRayCore.config.getProfile((String)event.getItem()) : null);
				else if (profileBox.getSelectedItem() == null)
					xRayListModel.setProfile(null);
			}
		});
		
		// The listener was added after the box had already selected its first item, so it saw no
		// event; the initial profile is loaded here instead.
		if (profileBox.getSelectedIndex() != -1)
			xRayListModel.setProfile(XRayCore.config.getProfile((String)profileBox.getSelectedItem()));
		
		JButton plusSignButton = new JButton("+");
		JButton minusSignButton = new JButton("-");
		
		plusSignButton.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent event)
			{
				JCheckBox checkBox = new JCheckBox("Exclude all blocks by default");
				String result = JOptionPane.showInputDialog(XRaySwing.this.theFrame, new Object[] { "Enter the name of the new profile", checkBox }, "New Profile", JOptionPane.QUESTION_MESSAGE);
				
				if (result != null)
				{
					// addProfile receives true unless the exclusion box is ticked, and returns
					// false for an existing name; selecting the new item fires the listener above,
					// which loads it into the list.
					if (XRayCore.config.addProfile(result, !checkBox.isSelected()))
					{
						profileBox.addItem(result);
						profileBox.setSelectedItem(result);
						JOptionPane.showMessageDialog(XRaySwing.this.theFrame, "Profile created successfully! Make sure you assign a keybinding to it in-game.");
					}
					else
						JOptionPane.showMessageDialog(XRaySwing.this.theFrame, "A profile with that name already exists!");
				}
			}
		});

		minusSignButton.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent event)
			{
				String profileName = (String)profileBox.getSelectedItem();
				
				if (profileName != null)
				{
					if (JOptionPane.showConfirmDialog(XRaySwing.this.theFrame, "Are you sure you want to delete profile " + profileName + "?", "Delete Profile", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
					{
						XRayCore.config.removeProfile(profileName);
						profileBox.removeItem(profileName);
					}
				}
			}
		});
		
		JPanel profileManagementPanel = new JPanel();
		profileManagementPanel.setLayout(new BoxLayout(profileManagementPanel, BoxLayout.X_AXIS));
		
		profileManagementPanel.add(profileBox);
		profileManagementPanel.add(Box.createHorizontalStrut(2));
		profileManagementPanel.add(plusSignButton);
		profileManagementPanel.add(Box.createHorizontalStrut(2));
		profileManagementPanel.add(minusSignButton);
		filterPanel.add(profileManagementPanel, BorderLayout.PAGE_START);
		
		filterPanel.add(new JLabel("Search:"), BorderLayout.LINE_START);
		filterPanel.add(searchField, BorderLayout.CENTER);	
		
		mainPanel.add(filterPanel, BorderLayout.PAGE_START);

		//build block list
		this.blocksList = new JList<String>(blockModel);
		this.blocksList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		this.blocksList.setCellRenderer(new BlockCellRenderer(this));
		
		this.blocksList.addMouseListener(new MouseAdapter()
		{
			// Width of a bare check box, used as the clickable strip at the leading edge of each
			// cell.
			private int checkBoxWidth = (new JCheckBox()).getPreferredSize().width;
			
			public final void mousePressed(MouseEvent event) 
			{
				// locationToIndex returns the nearest row, so the bounds test below rejects clicks
				// outside the check box strip; in right-to-left lists the strip is at the right
				// edge.
				int index = XRaySwing.this.blocksList.locationToIndex(event.getPoint());
				Rectangle cellBounds;
				
		        if ((cellBounds = XRaySwing.this.blocksList.getCellBounds(index, index)) != null)
		        {
		        	//only toggle when the click lands on the check box itself
		        	if (XRaySwing.this.blocksList.getComponentOrientation().isLeftToRight() ? event.getX() < cellBounds.x + this.checkBoxWidth : event.getX() > cellBounds.x + cellBounds.width - this.checkBoxWidth)
		        	{
						// The clicked row is a filtered view index, so it is mapped to the source
						// model before toggling.
						if (index >= 0)
							XRaySwing.xRayListModel.toggleBlock(blockModel.toSourceIndex(index));
		        	}
		        }
			}
		});
		
		this.blocksList.addKeyListener(new KeyAdapter()
		{
			public final void keyPressed(KeyEvent event)
			{
				// Space with no modifiers toggles every selected row; the view indices are
				// converted in place to source indices first.
				if (event.getModifiers() == 0 && event.getKeyChar() == ' ' && XRaySwing.this.blocksList.getSelectedIndex() != -1)
				{
					int[] indices = XRaySwing.this.blocksList.getSelectedIndices();
					
					for (int i = 0; i < indices.length; ++i)
						indices[i] = blockModel.toSourceIndex(indices[i]);
					
					xRayListModel.toggleBlocks(indices);
				}
			}
		});
		
		mainPanel.add(new JScrollPane(this.blocksList), BorderLayout.CENTER);
		
		//build bottom panel
		JCheckBox enableXRayCheckBox = new JCheckBox("Enable XRay", XRayCore.config.isXRayEnabled());
		JCheckBox enableCoordinatesCheckBox = new JCheckBox("Enable Coordinates", XRayCore.config.isCoordinatesEnabled());
		
		// Each check box writes its state to the config as soon as it changes.
		enableXRayCheckBox.addItemListener(new ItemListener()
		{
			public final void itemStateChanged(ItemEvent event)
			{
				XRayCore.config.setXRayEnabled(event.getStateChange() == ItemEvent.SELECTED);
			}
		});
		
		enableCoordinatesCheckBox.addItemListener(new ItemListener()
		{
			public final void itemStateChanged(ItemEvent event)
			{
				XRayCore.config.setCoordinatesEnabled(event.getStateChange() == ItemEvent.SELECTED);
			}
		});
		
		JPanel optionsPanel = new JPanel();
		optionsPanel.setBorder(BorderFactory.createTitledBorder("Options"));
		optionsPanel.add(enableXRayCheckBox);
		optionsPanel.add(enableCoordinatesCheckBox);
		
		this.coordinatesArea = new JTextArea(XRayCore.config.getOverlayText());
		this.coordinatesArea.setBorder(BorderFactory.createTitledBorder("Coordinates"));
		// Each insert or removal stores the whole text in the config, so the config follows every
		// edit.
		this.coordinatesArea.getDocument().addDocumentListener(new DocumentListener()
		{
			public final void insertUpdate(DocumentEvent e) { XRayCore.config.setOverlayText(XRaySwing.this.coordinatesArea.getText()); }
			public final void removeUpdate(DocumentEvent e) { XRayCore.config.setOverlayText(XRaySwing.this.coordinatesArea.getText()); }
			public final void changedUpdate(DocumentEvent e) {}
		});		
		
		JLabel websiteLinkLabel = new JLabel("<html><u>project-site.example</u></html>");		
		websiteLinkLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		websiteLinkLabel.setHorizontalAlignment(SwingConstants.CENTER);
		
		// A failure to open the browser is only printed.
		websiteLinkLabel.addMouseListener(new MouseAdapter()
		{
			public final void mouseClicked(MouseEvent event)
			{
				try
				{
					Desktop.getDesktop().browse(new URI("http://project-site.example"));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		
		JPanel bottomPanel = new JPanel(new BorderLayout(5, 5));
		
		bottomPanel.add(optionsPanel, BorderLayout.PAGE_START);
		bottomPanel.add(this.coordinatesArea, BorderLayout.CENTER);
		bottomPanel.add(websiteLinkLabel, BorderLayout.PAGE_END);
		
		mainPanel.add(bottomPanel, BorderLayout.PAGE_END);
		
		// pack sizes the frame to its contents, and the minimum size set just before bounds it
		// from below.
		this.theFrame.setContentPane(mainPanel);
		this.theFrame.setMinimumSize(new Dimension(380, 520));
		this.theFrame.pack();
		this.theFrame.setLocationRelativeTo(null);
	}
	
	/**
	 * Source model shared by all views: blockNames and displayNames are parallel lists sorted by
	 * display name, and rows are visible only while a profile is set.
	 */
	public static final class XRayListModel extends AbstractListModel
	{		
		private static final long serialVersionUID = -8846978367680886730L;
		
		private XRayProfile profile;
		private final List<String> blockNames = new ArrayList<String>();
		private final List<String> displayNames = new ArrayList<String>();
		/**
		 * Block names whose display name collided with another; their rows show the block name in
		 * parentheses.
		 */
		private final Set<String> duplicateNames = new HashSet<String>();
		
		private XRayListModel()
		{
		}
		
		/**
		 * Only the profile changes and the block lists stay; listeners are told every old row
		 * changed, which makes the filter model recompute.
		 */
		public final void setProfile(XRayProfile prof)
		{
			int oldSize = this.getSize();
			this.profile = prof;
			
			this.fireContentsChanged(this, 0, oldSize - 1);
		}
		
		/**
		 * Loops until the block is inserted once. A block already present is removed and re-added;
		 * a display name clash marks both blocks as duplicates, re-adds the old block with a
		 * suffix, then retries. Adding a/'Stone' and then b/'Stone' leaves 'Stone (a)' and 'Stone
		 * (b)'.
		 */
		public final void addEntry(String blockName, String displayName)
		{
			int index;
			String plainName = displayName;
			
			while (true)
			{
				//if we already found duplicates, this is a duplicate entry
				if (duplicateNames.contains(blockName))
					displayName = plainName + " (" + blockName + ")";
				
				if ((index = blockNames.indexOf(blockName)) == -1)
				{
					// binarySearch needs displayNames sorted, and inserting at the insertion point
					// ~searchResult keeps that order; a result of -3 gives index 2.
					int searchResult = Collections.binarySearch(displayNames, displayName);
					
					if (searchResult < 0)
					{
						index = ~searchResult;
						
						this.displayNames.add(index, displayName);
						this.blockNames.add(index, blockName);
			
						this.fireIntervalAdded(this, index, index);	
						break;
					}
					else
					{
						//we found a duplicate entry
						String duplicateName = blockNames.get(searchResult);
						
						//add both entries to the duplicate names set
						duplicateNames.add(blockName);
						duplicateNames.add(duplicateName);
						
						// The recursive call finds the old block in duplicateNames, so it is
						// re-added under the suffixed name.
						remove(searchResult);
						
						//re-add the old entry with its block name appended
						addEntry(duplicateName, displayName);
						
						// On the next pass this block is also in duplicateNames and gets its own
						// suffix.
						continue;
					}
				}
				else
				{
					//we have the entry already
					remove(index);
				}
			}
		}
		
		/**
		 * Removes a row from both parallel lists at once so their indices stay aligned.
		 */
		private void remove(int index)
		{
			this.blockNames.remove(index);
			this.displayNames.remove(index);
			
			this.fireIntervalRemoved(this, index, index);	
		}
		
		/**
		 * Flips visibility for one source-indexed block, repaints that row, then clears
		 * XRayCore.visibilityCache.
		 */
		public final void toggleBlock(int index)
		{					
			String blockName = this.nameAt(index);
			this.profile.setVisibility(blockName, !this.profile.lookupVisible(blockName));						
			
			this.fireContentsChanged(this, index, index);
			
			XRayCore.visibilityCache.clear();
		}
		
		public final void toggleBlocks(int[] indices)
		{
			// Every selected block gets the opposite of the first one's state, so a mixed
			// selection whose first block is visible becomes all hidden.
			boolean state = !this.profile.lookupVisible(this.nameAt(indices[0]));
			
			for (int index : indices)
				this.profile.setVisibility(this.nameAt(index), state);
			
			// Fires for the whole range because the selected indices need not be contiguous.
			this.fireContentsChanged(this, 0, this.getSize() - 1);
			
			XRayCore.visibilityCache.clear();
		}
				
		public final int getSize()
		{
			// With no profile the list reports no rows, though blockNames is kept for the next
			// profile.
			return this.profile != null ? this.blockNames.size() : 0;
		}
		
		private String nameAt(int index)
		{
			return this.blockNames.get(index);
		}
		
		public final boolean isBlockEnabled(int index)
		{
			return this.profile.lookupVisible(this.nameAt(index));
		}
		
		public final String displayNameAt(int index)
		{
			return this.displayNames.get(index);
		}
		
		public Object getElementAt(int index)
		{
			return this.displayNameAt(index);
		}		
	}
	
	/**
	 * View over xRayListModel: filteredIndices holds, in order, the source index of each row the
	 * filter accepts; if source rows 0, 3 and 7 match, view row 1 maps to source row 3.
	 */
	public static final class FilterListModel extends AbstractListModel
	{
		private static final long serialVersionUID = 8868936134892297132L;
		
		private ElementFilter filter;
		
		private final ArrayList<Integer> filteredIndices = new ArrayList<Integer>();
		
		public FilterListModel()
		{
			// Any change in the source model rebuilds the index list, so view indices are valid
			// only until the next source change.
			xRayListModel.addListDataListener(new ListDataListener()
			{
				public final void intervalRemoved(ListDataEvent e)
				{
					FilterListModel.refresh(FilterListModel.this);
				}
				
				public final void intervalAdded(ListDataEvent e)
				{
					FilterListModel.refresh(FilterListModel.this);
				}
				
				public final void contentsChanged(ListDataEvent e)
				{
					FilterListModel.refresh(FilterListModel.this);					
				}				
			});
		}
		
		public final void setFilter(ElementFilter newFilter)
		{
			this.filter = newFilter;
			this.applyFilter();
		}
		
		/**
		 * With no filter the list stays empty, and rows pass straight through to the source model.
		 */
		private void applyFilter()
		{			
			this.filteredIndices.clear();
			
			if (this.filter != null)
			{
				int i, size = xRayListModel.getSize();
				
				for (i = 0; i < size; ++i)
				{
					if (this.filter.accept(xRayListModel.displayNameAt(i)))
						this.filteredIndices.add(Integer.valueOf(i));
				}
				
				this.fireContentsChanged(this, 0, this.getSize() - 1);
			}
		}

		public final int getSize()
		{
			return this.filter != null ? this.filteredIndices.size() : xRayListModel.getSize();
		}
		
		public final String displayNameAt(int index)
		{
			if (this.filter != null)
				return xRayListModel.displayNameAt(this.filteredIndices.get(index).intValue());
			else
				return xRayListModel.displayNameAt(index);
		}
		
		/**
		 * Callers use this before reading or toggling a block, since selection, clicks and
		 * rendering all see view indices.
		 */
		public final int toSourceIndex(int index)
		{
			if (this.filter != null)
				return this.filteredIndices.get(index).intValue();
			else
				return index;
		}
		
		public Object getElementAt(int index)
		{
			return this.displayNameAt(index);
		}
		
		public static void refresh(FilterListModel model)
		{
			model.applyFilter();
		}
	}
	
	private JFrame theFrame;
	
	private JList<String> blocksList;
	
	private JTextArea coordinatesArea;
	
	private static XRaySwing theXraySwing;
	
	/**
	 * Static, so it exists before any window and can collect entries from addListEntry before show
	 * is called.
	 */
	private static XRayListModel xRayListModel = new XRayListModel();
	
	/**
	 * Initialized before the constructor body runs, which uses it for the search filter.
	 */
	private FilterListModel blockModel = new FilterListModel();
	
	/**
	 * One check box instance paints every cell; it is reconfigured on each call and returned.
	 */
	static final class BlockCellRenderer extends JCheckBox implements ListCellRenderer
	{
		private static final long serialVersionUID = 7636016625857073289L;
		
		private XRaySwing swing;
		
		private BlockCellRenderer(XRaySwing swing)
		{
			this.swing = swing;
		}

		public final Component configureRenderer(JList<? extends String> list, String value, int index, boolean isSelected, boolean cellHasFocus) 
		{
			this.applyComponentOrientation(list.getComponentOrientation());
			
			this.setLocale(list.getLocale());
			
	        if (isSelected) 
	        {
	            setBackground(list.getSelectionBackground());
	            setForeground(list.getSelectionForeground());
	        }
	        else
	        {
	            setBackground(list.getBackground());
	            setForeground(list.getForeground());
	        }
	        
			setText(value);
			// The renderer's index is a view index, so it is mapped through the filter model
			// before the profile lookup.
			this.setSelected(xRayListModel.isBlockEnabled(this.swing.blockModel.toSourceIndex(index)));
			
			setFont(list.getFont());
			
			return this;
		}

		@SuppressWarnings("rawtypes")
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			return this.configureRenderer(list,	(String)value, index, isSelected, cellHasFocus);
		}
	}
}
