package app.ui;

import java.util.ArrayList;
import java.util.List;

/** A game connection that records the HUD's calls instead of sending them. */
class RecordingDepot extends DepotService {
    final List<String> calls = new ArrayList<>();

    @Override
    public void showStatus(String text) {
        calls.add("status " + text);
    }

    @Override
    public void dispatch(int target, int action) {
        calls.add("dispatch " + target + " " + action);
    }

    @Override
    public void sendChat(int channel, String target, String text) {
        calls.add("chat " + channel + " " + target + " " + text);
    }
}
