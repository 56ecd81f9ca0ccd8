// Stand-in for the host IDE's API of package com.intellij.ide.util.gotoByName, written from this project's calls.
// Java, as in the host: a subclass names the nested ChooseByNamePopupComponent.Callback as Callback.
package com.intellij.ide.util.gotoByName;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.standin.UserInput;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import java.util.List;

/** The chooser: asks (--input) for one of the model's files by its path or name; chosen, it is closed with OK. */
public class ChooseByNamePanel extends ChooseByNamePopupComponent implements Disposable {
  private final Project project;
  private final GotoFileModel model;
  protected final JPanel panel = new JPanel();
  private final JTextField field;
  private List<Object> chosenElements = List.of();

  /**
   * exactMatch and context are ignored here.
   */
  public ChooseByNamePanel(Project project, GotoFileModel model, String initialText, boolean exactMatch, Object context) {
    this.project = project;
    this.model = model;
    this.field = new JTextField(initialText);
  }

  public JComponent getPreferredFocusedComponent() { return field; }

  public List<Object> getChosenElements() { return chosenElements; }

  public void invoke(Callback callback, ModalityState modalityState, boolean allowMultipleSelection) {
    initUI(callback, modalityState, allowMultipleSelection);
    showTextFieldPanel();
    List<String> names = model.names();
    String answer = UserInput.INSTANCE.ask(model.getPromptText(), names);
    String name = names.stream().filter(n -> n.equals(answer)).findFirst()
      .orElse(names.stream().filter(n -> n.substring(n.lastIndexOf('/') + 1).equals(answer)).findFirst().orElse(null));
    VirtualFile file = name == null ? null : LocalFileSystem.getInstance().findFileByPath(project.getBasePath().resolve(name).toString());
    // At most one element, even when allowMultipleSelection is true.
    chosenElements = file == null ? List.of() : List.of(new PsiFile(project, file));
    if (!chosenElements.isEmpty()) callback.elementChosen(chosenElements.get(0));
    callback.onClose();
    close(!chosenElements.isEmpty());
  }

  protected void initUI(Callback callback, ModalityState modalityState, boolean allowMultipleSelection) { }

  protected void showTextFieldPanel() { }

  protected void close(boolean isOk) { }

  @Override
  public void dispose() { }
}
