package core;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.when;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.mockito.MockedConstruction;
import org.mockito.Mockito;

/**
 * Answers the native message boxes and file dialogs, which a test cannot click, on this thread:
 * each box's text is kept and answered with {@link #answer}; each file dialog returns the next
 * of {@link #files} (null, as on cancel, when none is left).
 */
public final class Dialogs implements AutoCloseable
{
    /**
     * Each box's text, in the order the boxes were filled; cleared only by the test.
     */
    public final List<String> messages = new ArrayList<>();
    public final Deque<String> files = new ArrayDeque<>();
    public final List<String> fileNames = new ArrayList<>();
    /**
     * What every box's open() returns. Set it before the action that opens the box.
     */
    public volatile int answer = SWT.YES;
    public volatile String filterPath;
    private final MockedConstruction<MessageBox> boxes;
    private final MockedConstruction<FileDialog> fileDialogs;

    public Dialogs(String filterPath)
    {
        this.filterPath = filterPath;
        boxes = Mockito.mockConstruction(MessageBox.class, (mock, context) -> {
            // Only setMessage(String) is recorded; a box with no message leaves no entry.
            doAnswer(call -> messages.add(call.getArgument(0))).when(mock).setMessage(anyString());
            when(mock.open()).thenAnswer(call -> answer);
        });
        fileDialogs = Mockito.mockConstruction(FileDialog.class, (mock, context) -> {
            // poll() gives null on an empty queue, which the program takes as a cancelled dialog.
            when(mock.open()).thenAnswer(call -> files.poll());
            // Read at each call, so a later change of filterPath reaches dialogs already built.
            when(mock.getFilterPath()).thenAnswer(call -> this.filterPath);
            doAnswer(call -> fileNames.add(call.getArgument(0))).when(mock).setFileName(anyString());
        });
    }

    public boolean shown(String text)
    {
        return messages.stream().anyMatch(m -> m.contains(text));
    }

    @Override
    public void close()
    {
        // The mocked constructions stay active on this thread until closed, so each test must
        // close its instance.
        boxes.close();
        fileDialogs.close();
    }
}
