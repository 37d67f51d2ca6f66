package support;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.stage.Window;

/** Runs the program's JavaFX code and answers its dialogs as a user does. */
public final class Fx {
    private static boolean started = false;

    public static synchronized void start() {
        if (!started) {
            Platform.startup(() -> { });
            Platform.setImplicitExit(false);
            started = true;
        }
    }

    public static <T> T call(Callable<T> task) {
        start();
        FutureTask<T> future = new FutureTask<>(task);
        if (Platform.isFxApplicationThread()) {
            future.run();
        } else {
            Platform.runLater(future);
        }
        try {
            return future.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void run(Runnable task) {
        call(() -> {
            task.run();
            return null;
        });
    }

    /** For an action that waits on a dialog: it goes on while the test answers the dialog. */
    public static void later(Runnable task) {
        start();
        Platform.runLater(task);
    }

    /** The dialog the program shows, once it shows. */
    public static DialogPane dialog() {
        for (int i = 0; i < 200; i++) {
            DialogPane pane = call(() -> Window.getWindows().stream()
                    .filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                    .map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null));
            if (pane != null) {
                return pane;
            }
            pause(100);
        }
        throw new AssertionError("No dialog was shown");
    }

    public static Button button(DialogPane pane, ButtonBar.ButtonData data) {
        return call(() -> (Button) pane.lookupButton(pane.getButtonTypes().stream()
                .filter(type -> type.getButtonData() == data).findFirst().orElseThrow()));
    }

    public static void press(DialogPane pane, ButtonBar.ButtonData data) {
        Button button = button(pane, data);
        run(button::fire);
    }

    /** The nodes of a type under a node (the content of a dialog), in their order. */
    public static <T> List<T> find(Node root, Class<T> type) {
        return call(() -> {
            List<T> found = new ArrayList<>();
            collect(root, type, found);
            return found;
        });
    }

    public static List<TextInputControl> fields(Node root) {
        return find(root, TextInputControl.class);
    }

    /** A user's click; it goes on while the test answers the dialog it may open. */
    public static void click(Node node) {
        later(() -> Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null)));
    }

    /** All the texts shown under a node, one space between words. */
    public static String texts(Node root) {
        return call(() -> {
            StringBuilder builder = new StringBuilder();
            appendTexts(root, builder);
            return builder.toString().replaceAll("\\s+", " ").trim();
        });
    }

    public static String header(DialogPane pane) {
        return call(pane::getHeaderText);
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void appendTexts(Node node, StringBuilder builder) {
        if (node instanceof Labeled) {
            builder.append(((Labeled) node).getText()).append(' ');
        } else if (node instanceof Text) {
            builder.append(((Text) node).getText()).append(' ');
        } else if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                appendTexts(child, builder);
            }
        }
    }

    private static <T> void collect(Node node, Class<T> type, List<T> found) {
        if (type.isInstance(node)) {
            found.add(type.cast(node));
        }
        List<Node> children = node instanceof DialogPane ? List.of(((DialogPane) node).getContent())
                : node instanceof Parent ? ((Parent) node).getChildrenUnmodifiable() : List.of();
        for (Node child : children) {
            collect(child, type, found);
        }
    }
}
