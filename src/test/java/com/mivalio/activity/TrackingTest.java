/*
 * Runs the task details screen against a real mosquitto broker, started for each test on a port
 * the OS reported free, and drives live tracking by publishing messages from a separate MQTT
 * client. startBroker launches the broker and copies its verbose output into brokerLog on a daemon
 * thread. It waits for the listen line, then sets the broker address in the mivalio.broker system
 * property before binding the MQTT service. Each test opens the screen, waits in the broker log
 * for the app's QoS 2 subscription to the session topic, publishes positions or a close message,
 * and checks the map and the snackbar. stopBroker tears down in reverse order, waiting for the
 * subscriber's disconnect before it kills the broker.
 */
package com.mivalio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivalio.AppTestBase;
import com.mivalio.R;
import com.mivalio.appdata.AppConfig;
import com.mivalio.appdata.Constants;
import com.mivalio.backend.Tasks;
import com.mivalio.backend.Users;
import com.mivalio.models.userdata.UserData;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Live tracking on the task details screen against a real MQTT broker: a mosquitto started on a
 * free port for each test; the test publishes the driver's positions as the driver's device does.
 */
public class TrackingTest extends AppTestBase {
    /**
     * Every line the broker prints, with stdout and stderr merged. The list is copy-on-write
     * because the reader thread appends while the test thread streams over it.
     */
    private final List<String> brokerLog = new CopyOnWriteArrayList<>();
    private Process broker;
    private String brokerUrl;
    /**
     * Set by bindMqttService in startBroker and destroyed first in stopBroker, so each test has
     * its own service.
     */
    private MqttService mqttService;
    /**
     * The client id the broker logged for the app's subscription. It stays null when a test never
     * reaches waitForSubscription, and stopBroker then skips waiting for the disconnect.
     */
    private String subscriber;

    @Before
    public void startBroker() throws Exception {
        // Binding port 0 asks the OS for a free port; the socket is closed again so mosquitto can
        // bind the same number.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // -v makes mosquitto log connects, subscribes and disconnects, which waitForSubscription
        // and stopBroker read. redirectErrorStream merges stderr, so one reader sees everything.
        broker = new ProcessBuilder("/usr/sbin/mosquitto", "-p", String.valueOf(port), "-v").redirectErrorStream(true).start();
        // Drains the broker's output line by line until the stream ends when the process is
        // destroyed. Without a reader, a full pipe buffer could block the broker.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(broker.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    brokerLog.add(line);
                }
            } catch (Exception e) {
                // the broker stopped
            }
        });
        // A daemon thread, so a reader still blocked on readLine does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Blocks until the broker reports its listening socket, so the app's first connect does
        // not meet a closed port.
        waitFor(() -> brokerLog.stream().anyMatch(line -> line.contains("Opening ipv4 listen socket")));
        brokerUrl = "tcp://127.0.0.1:" + port;
        // Set before bindMqttService so the address is already in place when the screen's tracking
        // client starts; stopBroker clears it again.
        System.setProperty("mivalio.broker", brokerUrl);

        mqttService = bindMqttService();
    }

    @After
    public void stopBroker() throws Exception {
        // The service goes first so the app's client disconnects while the broker is still up to
        // log it.
        mqttService.onDestroy();
        if (subscriber != null) {
            // Confirms that the app's client has left before the broker is killed.
            waitFor(() -> brokerLog.stream().anyMatch(line -> line.endsWith("Client " + subscriber + " disconnected.")));
        }
        // destroy followed by waitFor ensures the process has exited before the next test starts a
        // new one.
        broker.destroy();
        broker.waitFor();
        // Cleared so later tests without a broker do not inherit this address.
        System.clearProperty("mivalio.broker");
    }

    @Test
    public void driverPositionsMoveTheCarAndSessionCloseIsShown() throws Exception {
        Users.User user = signedInUser();
        JsonObject ride = startedTask(user);
        // Marking the task as a taxi ride gives it a car that follows positions. The second test
        // leaves this out and expects every marker to stay where it is.
        ride.addProperty("job_vertical", Constants.VERTICAL_VALUE_FOR_TAXI);
        ActivityController<TaskDetailsActivity> controller = open(user, ride);
        TaskDetailsActivity activity = controller.get();
        // The topic is built from fleet id 42 and the job id; job 7, for example, gives
        // fleet_42_job_7.
        String session = "fleet_42_job_" + ride.get("job_id").getAsInt();
        waitForSubscription(session);
        // Exactly one tracking id lookup went out while the screen set up.
        assertEquals(1, backend.requests("get_tracking_id").size());
        GoogleMap map = mapOf(activity);
        Marker car = carOf(map);
        // Before any message arrives, the car is at 12.973, 77.6.
        assertEquals(new LatLng(12.973, 77.6), car.getPosition());

        LatLng first = new LatLng(12.975, 77.602);
        LatLng second = new LatLng(12.977, 77.604);
        publish(session, position(first));
        // waitMoving advances the main looper's clock, because the car takes 2 s to move to each
        // new point.
        waitMoving(() -> first.equals(car.getPosition()));
        publish(session, position(second));
        waitMoving(() -> second.equals(car.getPosition()));
        // The last polyline added holds the trail, and its point at index 1 must be the second
        // position published.
        Polyline trail = map.getPolylines().get(map.getPolylines().size() - 1);
        assertEquals(second, trail.getPoints().get(1));

        // A plain-text close message, not JSON, ends the session. The screen shows the
        // stopped-by-user snackbar and leaves the car at its last point.
        publish(session, "Session Closed");
        waitFor(() -> snackbarText(activity) != null);
        assertEquals(activity.getString(R.string.sharing_stopped_by_user), snackbarText(activity));
        assertEquals(second, car.getPosition());
        // Runs the activity through teardown before stopBroker destroys the service.
        controller.pause().stop().destroy();
    }

    @Test
    public void aPositionForATaskWithoutACarLeavesTheScreenAsItIs() throws Exception {
        Users.User user = signedInUser();
        JsonObject delivery = startedTask(user);
        TaskDetailsActivity activity = open(user, delivery).get();
        String session = "fleet_42_job_" + delivery.get("job_id").getAsInt();
        waitForSubscription(session);
        GoogleMap map = mapOf(activity);
        // Records every marker position; with no car, a position message must leave them all
        // unchanged.
        List<LatLng> before = positions(map);

        publish(session, position(new LatLng(12.975, 77.602)));
        // The close message is published after the position, so its snackbar signals that the
        // screen has processed the traffic before the markers are compared.
        publish(session, "Session Closed");
        waitFor(() -> snackbarText(activity) != null);
        // The close message shows the snackbar but does not finish the screen.
        assertFalse(activity.isFinishing());
        assertEquals(before, positions(map));
    }

    /** The seeded started pickup, driven by driver 42, without custom fields. */
    private JsonObject startedTask(Users.User user) {
        // Takes the first task of the first group the seed returns. The empty custom_field list
        // gives the screen no extra fields to render.
        JsonObject task = Tasks.of(backend).seed(user.userId).get(0).get(0);
        task.add("fields", JsonParser.parseString("{\"custom_field\": []}"));
        return task;
    }

    /** Opens the task's details as the order list does, with the configuration the start-up saves. */
    private ActivityController<TaskDetailsActivity> open(Users.User user, JsonObject task) {
        // The app config is saved and its cancel config copied into its own store before the
        // screen reads them.
        saveAppConfig();
        AppConfig.setCancelConfig(RuntimeEnvironment.getApplication(), AppConfig.getConfig(RuntimeEnvironment.getApplication()).getCancelConfig());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskDetailsActivity.class);
        // Each extra mirrors what the order list passes, keyed by the names the screen reads.
        intent.putExtra("job_id", task.get("job_id").getAsInt());
        intent.putExtra("job_type", task.get("job_type").getAsInt());
        intent.putExtra("is_multiple_task", false);
        intent.putExtra(UserData.class.getName(), userDataOf(user));
        intent.putExtra("is_only_tracking", false);
        intent.putExtra("from", 0);
        // setup runs create, start, post-create, resume and visible, so the map fragment exists
        // when this returns.
        return Robolectric.buildActivity(TaskDetailsActivity.class, intent).setup();
    }

    /** Runs the main looper with its clock moving on until the condition holds: the car takes 2 s a move. */
    private static void waitMoving(BooleanSupplier condition) {
        waitFor(() -> {
            // Each poll moves the paused main looper's clock by 64 ms and runs whatever came due,
            // so one 2 s move needs about 32 polls (2000 / 64 = 31.25).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(64));
            return condition.getAsBoolean();
        });
    }

    /** Waits until the app's client subscribed to the session, as the broker tells. */
    private void waitForSubscription(String session) {
        // With -v, mosquitto logs each subscription as a tab, then the topic, then the QoS. This
        // requires QoS 2 on the session topic.
        waitFor(() -> brokerLog.stream().anyMatch(line -> line.endsWith("\t" + session + " (QoS 2)")));
        // The client id is the text after "from " in the first SUBSCRIBE line: "Received SUBSCRIBE
        // from abc" gives "abc". The publishing clients never subscribe, so that first line
        // belongs to the app.
        String line = brokerLog.stream().filter(each -> each.contains("Received SUBSCRIBE from ")).findFirst().get();
        subscriber = line.substring(line.indexOf("from ") + 5);
    }

    private static GoogleMap mapOf(TaskDetailsActivity activity) {
        // A one-slot array lets the callback lambda hand back the map, because a lambda cannot
        // assign a local variable.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready -> map[0] = ready);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    private static Marker carOf(GoogleMap map) {
        // The car is the marker with z-index 2. The test fails with AssertionError if no marker
        // has it.
        return map.getMarkers().stream().filter(marker -> marker.getZIndex() == 2f).findFirst().orElseThrow(AssertionError::new);
    }

    private static List<LatLng> positions(GoogleMap map) {
        List<LatLng> positions = new ArrayList<>();
        map.getMarkers().forEach(marker -> positions.add(marker.getPosition()));
        return positions;
    }

    /** A driver position message: a list whose first entry holds the path travelled as JSON text. */
    private static String position(LatLng latLng) {
        // Builds a nested format in which the location is itself JSON text. For 12.975, 77.602 the
        // message is [{"location":"[{\"lat\":12.975,\"lng\":77.602}]"}], with the inner quotes
        // escaped by Gson.
        JsonObject point = new JsonObject();
        point.addProperty("lat", latLng.latitude);
        point.addProperty("lng", latLng.longitude);
        JsonObject entry = new JsonObject();
        entry.addProperty("location", "[" + point + "]");
        return "[" + entry + "]";
    }

    /** Publishes as the driver's device does, with Paho's plain client. */
    private void publish(String session, String message) throws MqttException {
        // A fresh client with a generated id for each message, so it never shares the app client's
        // id.
        MqttClient driver = new MqttClient(brokerUrl, MqttClient.generateClientId(), null);
        driver.connect();
        // QoS 2 and not retained. The blocking publish returns after the exchange, and a
        // subscriber that joins later does not receive the message.
        driver.publish(session, message.getBytes(StandardCharsets.UTF_8), 2, false);
        driver.disconnect();
        driver.close();
    }

    private static String snackbarText(TaskDetailsActivity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        // Null until a snackbar has been shown in the window.
        return text == null ? null : text.getText().toString();
    }
}
