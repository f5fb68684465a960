package name.peldeno.extrawidgets.directoryhandler;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * <p>A widget for displaying the directories of some root directory, allowing to create and delete directories inside of it.<br>
 * <b>The operations create a subfolder and delete a folder come into direct contact with the file system, they cannot be undone!</b></p>
 * 
 * <p>The root directory has to exist for everything to work correctly.</p>
 *
 */
public class DirectoryHandler extends Composite {
	
	private Button deleteDirectoryButton;
	private Button createDirectoryButton;
	private Tree tree;
	/**
	 * Kept so items added by the create button get the same icon as expanded ones. Null means
	 * items get no icon.
	 */
	private ImageData folderImageData;
	/**
	 * The one image built from folderImageData, shown by every item and disposed with the widget.
	 */
	private Image folderImage;

	/**
	 * Constructor. The tree stays empty, so getSelectedDirectory()
	 * returns null.
	 * 
	 * @param parent
	 * @param style
	 */
	public DirectoryHandler(Composite parent, int style) {
		super(parent, style);
		initGUI();
	}
	
	/**
	 * Constructor. The directory under <code>rootPath</code> should contain the
	 * all directories the user is able to access. If rootPath is a file or
	 * doesn't exist nothing is done in the tree, so any selection won't
	 * show anything.
	 * If <code>imagedata</code> is not null, it should be a normal folder image
	 * which will be displayed in front of the directory entry. 
	 * 
	 * @param parent
	 * @param style
	 * @param rootPath
	 * @param imagedata
	 */
	public DirectoryHandler(Composite parent, int style, String rootPath, ImageData imagedata) {
		super(parent, style);
		folderImageData = imagedata;
		if (imagedata != null) {
			folderImage= new Image(getDisplay(), imagedata);
			addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					folderImage.dispose();
				}
			});
		}
		initGUI();
		// Must run after initGUI, because it adds items to the tree created there.
		advinitGUI(rootPath, imagedata);
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	
	/**
	 * Returns the selected directory as string, or null if no
	 * element is selected or the selected element has no directory.
	 * 
	 * @return
	 */
	public String getSelectedDirectory () {
		TreeItem item= null;
		if ((item= getSelectedItem()) == null) return null;
		File f= null;
		if ((f= (File) item.getData()) == null) return null;
		return f.toString();
	}

	/* ****************************************************   
	 * INTERNAL METHODS 
	 * *****************************************************/
	private void advinitGUI(final String rootPath, final ImageData imagedata) {
		File f= new File(rootPath);
		// A missing path or a plain file leaves the tree empty and adds no Expand listener.
		if (!f.exists() || !f.isDirectory()) return;
		
		TreeItem root= new TreeItem(tree, SWT.NULL);
		if (imagedata != null) root.setImage(folderImage);
		root.setText(f.getName());
		root.setData(f);
		// A placeholder child makes the item show an expand arrow before its folder is read. The
		// Expand listener replaces it.
		new TreeItem(root, SWT.NULL); // the temporary item
		
		tree.addListener(SWT.Expand, new Listener() {
			@Override
		    public void handleEvent(Event e) {
		        // This is the item being expanded, which can be any level, not only the top one.
		        TreeItem root= (TreeItem)e.item;
		        // All children are thrown away on every expand, the placeholder included.
		        // Re-expanding therefore rebuilds the list from disk and picks up changes made
		        // outside the widget.
		        TreeItem [] items= root.getItems();
		        for (TreeItem item : items) {
					item.dispose();
				}
		        File file= (File) root.getData();
		        File [] subfiles= file.listFiles();
		        // listFiles gives null on an I/O error or for a non-directory. The item is then
		        // left with no children, since the placeholder is already gone.
		        if (subfiles == null || subfiles.length == 0) return;
		        for (File subf : subfiles) {
					if (subf.isDirectory()) {
						TreeItem subitem= new TreeItem(root, SWT.NULL);
						// Every item shows the same folderImage, so disposing items frees no image.
						if (imagedata != null) subitem.setImage(folderImage);
						subitem.setText(subf.getName());
						subitem.setData(subf);
						new TreeItem(subitem, SWT.NULL); // the temporary item
					}
				}
		    }
		});
		
		
	}

	private void initGUI() {
		GridLayout gridLayout= new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);
		
		final ViewForm viewForm= new ViewForm(this, SWT.BORDER | SWT.FLAT);
		final GridData gridData= new GridData(SWT.FILL, SWT.FILL, true, true);
		viewForm.setLayoutData(gridData);
		
		tree= new Tree(viewForm, SWT.NULL);
		tree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Both buttons are reset first, so every early return below leaves them disabled.
				createDirectoryButton.setEnabled(false);
				deleteDirectoryButton.setEnabled(false);
				
				TreeItem selitem= getSelectedItem();
				if (selitem == null) return;
				createDirectoryButton.setEnabled(true);

				final File f= (File) selitem.getData();
				if (f == null) return;
				// Delete is enabled only when the entry has no children on disk. For example, a
				// folder holding one file keeps Delete disabled.
				if (f.listFiles() == null || f.listFiles().length == 0) deleteDirectoryButton.setEnabled(true);
			}
		});
		
		viewForm.setContent(tree);
		
		final Composite composite = new Composite(this, SWT.NULL);
		composite.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true));
		composite.setLayout(new GridLayout());

		createDirectoryButton = new Button(composite, SWT.NULL);
		createDirectoryButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				final TreeItem selitem= getSelectedItem();
				if (selitem == null) return;
				final File f= (File) selitem.getData();
				// A selected entry that is no longer a directory on disk is ignored.
				if (!f.isDirectory()) return;
					
				InputDirNameDialog inputdirdial= new InputDirNameDialog(getShell());
				// Blocks until the dialog closes. Null means it was cancelled or closed.
				final String s= inputdirdial.open();
				
				if (s != null) {
					final File subf= new File(f, s);
					// mkdir fails if the name already exists or is not valid. The tree is then
					// left unchanged.
					if (!subf.mkdir()) return;
					else {
						// The child is added even if the selected item was never expanded. The
						// next expand rebuilds the children from disk anyway.
						TreeItem subitem= new TreeItem(selitem, SWT.NULL);
						if (folderImageData != null) subitem.setImage(folderImage);
						subitem.setText(subf.getName());
						subitem.setData(subf);
						new TreeItem(subitem, SWT.NULL); // the temporary item
					}
				}
			}
		});
		// Both buttons stay disabled until a tree item is selected.
		createDirectoryButton.setEnabled(false);
		createDirectoryButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		createDirectoryButton.setText("Create directory");

		deleteDirectoryButton = new Button(composite, SWT.NULL);
		deleteDirectoryButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TreeItem selitem= getSelectedItem();
				if (selitem == null) return;
				final File f= (File) selitem.getData();
				
				// A folder that the file system refuses to delete keeps its item.
				if (!f.delete()) return;
				selitem.dispose();
			}
		});
		deleteDirectoryButton.setEnabled(false);
		final GridData gd_deleteDirectoryButton = new GridData(SWT.FILL, SWT.CENTER, true, false);
		deleteDirectoryButton.setLayoutData(gd_deleteDirectoryButton);
		deleteDirectoryButton.setText("Delete directory");

	}
	
	/**
	 * Only the first selected item counts. The tree is created without SWT.MULTI.
	 */
	private TreeItem getSelectedItem() {
		TreeItem [] selecteditems= tree.getSelection();
		if (selecteditems == null || selecteditems.length == 0) return null;
		return selecteditems[0];
	}
}
