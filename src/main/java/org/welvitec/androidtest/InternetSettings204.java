/*
 * Stores and edits the seed-address list, optional relay address and relay access token used for
 * internet rooms, kept in the "internet-room204" private preferences. read() loads the three
 * strings, and show() builds an edit dialog on the UI thread that validates input before writing
 * it back under the same keys. Each seed or relay string is parsed by Endpoint into a host and
 * port (default port when none is given), and seeds() and relay() turn the saved text into socket
 * addresses through a DNS lookup. Parsing errors surface as IllegalArgumentException, whose
 * message is shown to the user as is.
 */
package org.welvitec.androidtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/** Seed and relay settings for internet rooms. */
final class InternetSettings204 {
  final String seeds;
  final String relay;
  final String credential;

  /**
   * All three values are trimmed here, so both read() and the dialog's Save path work with trimmed
   * strings and an all-blank field counts as empty.
   */
  private InternetSettings204(String seeds, String relay, String credential) {
    this.seeds = seeds.trim();
    this.relay = relay.trim();
    this.credential = credential.trim();
  }

  static InternetSettings204 read(Context context) {
    SharedPreferences preferences =
        context.getSharedPreferences("internet-room204", Activity.MODE_PRIVATE);
    return new InternetSettings204(
        preferences.getString("seeds", ""),
        preferences.getString("relay", ""),
        preferences.getString("credential", ""));
  }

  /**
   * Splits on any run of commas, semicolons or whitespace, so "a.example, b.example;c:5000" gives
   * three endpoints. A leading separator yields an empty first item, which is skipped. A ninth
   * address throws instead of being dropped.
   */
  private List<Endpoint> endpoints() {
    List<Endpoint> result = new ArrayList<>();
    if (seeds.isEmpty()) return result;
    for (String item : seeds.split("[,;\\s]+")) {
      if (item.isEmpty()) continue;
      if (result.size() >= 8) {
        throw new IllegalArgumentException("Use up to eight seed addresses.");
      }
      result.add(new Endpoint(item, 49387));
    }
    return result;
  }

  /**
   * Unresolvable seeds are skipped. The last lookup failure is rethrown only when no seed resolved
   * at all, so one good seed is enough. Blank seeds give an empty list, and a malformed seed still
   * throws IllegalArgumentException from endpoints().
   */
  List<InetSocketAddress> seeds() throws UnknownHostException {
    List<InetSocketAddress> result = new ArrayList<>();
    UnknownHostException lastFailure = null;
    for (Endpoint endpoint : endpoints()) {
      try {
        result.add(endpoint.resolve());
      } catch (UnknownHostException failed) {
        lastFailure = failed;
      }
    }
    if (lastFailure != null && result.isEmpty()) throw lastFailure;
    return result;
  }

  /**
   * Returns null when no relay is set. Otherwise it parses with the relay default port and
   * performs a DNS lookup.
   */
  InetSocketAddress relay() throws UnknownHostException {
    return relay.isEmpty() ? null : new Endpoint(relay, 34789).resolve();
  }

  /**
   * Parses every address without resolving it, so Save never waits on DNS. Relay and token must be
   * given together. The token must be two 64-digit hex groups joined by a dot, in either case. The
   * final Endpoint is built only for its format checks.
   */
  private void validate() {
    endpoints();
    if (!relay.isEmpty() || !credential.isEmpty()) {
      if (relay.isEmpty() || !credential.matches("(?i)[a-f0-9]{64}\\.[a-f0-9]{64}")) {
        throw new IllegalArgumentException("Enter both the relay address and its access token.");
      }
      new Endpoint(relay, 34789);
    }
  }

  private static final class Endpoint {
    String host;
    int port;

    Endpoint(String value, int defaultPort) {
      if (value == null || value.isEmpty() || value.length() > 270) {
        throw new IllegalArgumentException("Enter a host name or IP address.");
      }
      String text = value.trim();
      host = text;
      String portText = null;
      if (text.startsWith("[")) {
        int end = text.indexOf(']');
        if (end < 2 || (end + 1 < text.length() && text.charAt(end + 1) != ':')) {
          throw new IllegalArgumentException("Use [IPv6]:port.");
        }
        host = text.substring(1, end);
        if (end + 1 < text.length()) portText = text.substring(end + 2);
      } else if (text.indexOf(':') >= 0 && text.indexOf(':') == text.lastIndexOf(':')) {
        int colon = text.indexOf(':');
        host = text.substring(0, colon);
        portText = text.substring(colon + 1);
      }
      if (host.length() > 253 || !host.matches("[a-zA-Z0-9.:%_-]+")) {
        throw new IllegalArgumentException("Invalid host name or IP address.");
      }
      try {
        port = portText == null ? defaultPort : Integer.parseInt(portText);
      } catch (NumberFormatException failed) {
        throw new IllegalArgumentException("Invalid UDP port.");
      }
      if (port < 1 || port > 65535) {
        throw new IllegalArgumentException("Enter a UDP port from 1 to 65535.");
      }
    }

    /**
     * Returns the first resolved address that Directory204.valid accepts, in the order
     * getAllByName returns them. It throws when none qualifies, even if the name itself resolved.
     */
    InetSocketAddress resolve() throws UnknownHostException {
      for (InetAddress address : InetAddress.getAllByName(host)) {
        InetSocketAddress result = new InetSocketAddress(address, port);
        if (Directory204.valid(result)) return result;
      }
      throw new UnknownHostException("No usable address for " + host);
    }
  }

  /**
   * Adds a label and a single-line field to the dialog's layout. Saved view state is disabled, so
   * the field shows only the value passed in. Password mode masks the token, and URI mode suits
   * address input.
   */
  private static EditText field(
      final Activity activity,
      LinearLayout content,
      String label,
      String value,
      boolean password) {
    TextView title = new TextView(activity);
    title.setText(label);
    content.addView(title);
    EditText field = new EditText(activity);
    field.setSingleLine(true);
    field.setSaveEnabled(false);
    field.setInputType(
        InputType.TYPE_CLASS_TEXT
            | (password
                ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_TEXT_VARIATION_URI));
    field.setText(value);
    content.addView(field);
    return field;
  }

  /**
   * Runs on the UI thread and does nothing if the activity is finishing or destroyed.
   */
  static void show(final Activity owner) {
    owner.runOnUiThread(
        () -> {
          if (owner.isFinishing() || owner.isDestroyed()) return;
          final InternetSettings204 current = read(owner);
          LinearLayout content = new LinearLayout(owner);
          content.setOrientation(LinearLayout.VERTICAL);
          // Converts 16 density-independent pixels to pixels. At density 2.0 this gives 32 px.
          int padding = (int) (16 * owner.getResources().getDisplayMetrics().density);
          content.setPadding(padding, padding, padding, 0);
          final EditText seedField = field(
              owner,
              content,
              "Friend or seed addresses (host:port, separated by commas)",
              current.seeds,
              false);
          final EditText relayField =
              field(owner, content, "Relay address (optional)", current.relay, false);
          final EditText credentialField =
              field(owner, content, "Relay access token", current.credential, true);
          ScrollView scroll = new ScrollView(owner);
          scroll.addView(content);
          final android.app.AlertDialog dialog =
              new android.app.AlertDialog.Builder(owner)
                  .setTitle("Internet rooms")
                  .setView(scroll)
                  .setPositiveButton(PortText.text("Save"), null)
                  .setNegativeButton(PortText.text("Cancel"), null)
                  .create();
          // The Save click handler is replaced after the dialog is shown so the dialog stays open
          // when validation fails. A listener passed through the Builder would dismiss it on every
          // click.
          dialog.setOnShowListener(
              shown ->
                  dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)
                      .setOnClickListener(
                          button -> {
                            InternetSettings204 next =
                                new InternetSettings204(
                                    seedField.getText().toString(),
                                    relayField.getText().toString(),
                                    credentialField.getText().toString());
                            try {
                              next.validate();
                            } catch (IllegalArgumentException invalid) {
                              Toast.makeText(owner, invalid.getMessage(), Toast.LENGTH_LONG).show();
                              return;
                            }
                            // Uses the same file and keys as read(). apply() writes
                            // asynchronously.
                            owner
                                .getSharedPreferences("internet-room204", Activity.MODE_PRIVATE)
                                .edit()
                                .putString("seeds", next.seeds)
                                .putString("relay", next.relay)
                                .putString("credential", next.credential)
                                .apply();
                            dialog.dismiss();
                          }));
          dialog.show();
        });
  }
}
