/*
 * Keeps a payment configuration in one RMS record store whose records each begin with an int type
 * tag, and picks the current provider and route from it. load reads the SMS center from a system
 * property first, because readFrom uses it to choose currentProvider and currentRoute. It then
 * applies the bundled defaults, overlays any stored configuration record, and finally reads the
 * separately stored route and host indexes. save, setRouteIndex and setHostIndex each add a record
 * of their type when none exists, or otherwise rewrite every matching record in place. Every store
 * operation catches and prints its exceptions instead of passing them on.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ConfigStore {
    // Record type 0 holds the full configuration, 1 the route index, 2 the host index.
    private String storeName = "PelteVelPay1.3";
    /**
     * Routes in stored order; defaultRouteIndex points into this array when no route matches the
     * chosen provider.
     */
    private AccountInfo[] routes;
    /**
     * Named settings, written and read in the same order by writeTo and readFrom.
     */
    public KeyValue[] settings;
    /**
     * Candidates for currentProvider, matched by label against smsCenter.
     */
    private Profile[] providers;
    /**
     * Chosen at the end of each readFrom; a new Profile("ch") when no provider label contains the
     * SMS center.
     */
    public Profile currentProvider;
    private String appId;
    public String merchantId;
    public String secret;
    public String smsCenter;
    /**
     * Stays 0 unless loadRouteIndex finds a stored value, in which case the last stored record
     * read sets it.
     */
    public int routeIndex;
    /**
     * Set by readFrom; RechargeTask2 uses its balance when looking for a reachable host.
     */
    public AccountInfo currentRoute;
    /**
     * Must be a valid index into routes, since readFrom uses it directly when no route matches.
     */
    private int defaultRouteIndex;
    public boolean enabled;
    /**
     * -1 means no reachable host has been chosen yet; RechargeTask2 probes for one and stores it
     * through setHostIndex.
     */
    public int hostIndex;
    public boolean autoSwitch;

    public ConfigStore() {
        // Starts as unknown until loadHostIndex or setHostIndex supplies a value.
        this.hostIndex = -1;
    }

    public final void load() {
        // The SMS center must be set before any readFrom call, since provider matching reads it;
        // the text "null" serves as the no-value marker that readFrom checks for.
        this.smsCenter = System.getProperty("wireless.messaging.sms.smsc");
        if (this.smsCenter == null) {
            this.smsCenter = "null";
        }

        // Defaults are read first so the fields hold a full configuration even when the store has
        // no saved configuration record.
        this.loadDefaults();
        String name = this.storeName;
        RecordStore store = null;

        try {
            // Opening with create set to true makes the store on first run instead of failing.
            store = RecordStore.openRecordStore(name, true);
            RecordEnumeration records = store.enumerateRecords(new IntRecordFilter(0), null, false);

            while(records.hasNextElement()) {
                // Each record starts with its type tag, which is read and dropped before readFrom
                // parses the body; if several records match, the last one read wins.
                ByteArrayInputStream bytes = new ByteArrayInputStream(records.nextRecord());
                DataInputStream input;
                (input = new DataInputStream(bytes)).readInt();
                this.readFrom(input);
            }

            records.destroy();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception closed) {
            }
            // Any failure while reading, including the RuntimeException readFrom throws on short
            // data, reloads the defaults so partly read fields are replaced.
            this.loadDefaults();
        }

        // The indexes live in their own records, so they are read even when the configuration fell
        // back to defaults.
        this.loadRouteIndex();
        this.loadHostIndex();
    }

    private void loadDefaults() {
        // The bundled resource has the same layout as a stored configuration body but without the
        // leading tag, so readFrom parses it directly.
        InputStream resource = this.getClass().getResourceAsStream("/test.txt");
        this.readFrom(new DataInputStream(resource));
    }

    public final void setRouteIndex(int index) {
        // The field changes before the store is touched, so the new value stays in memory even if
        // writing fails.
        this.routeIndex = index;
        String name = this.storeName;

        try {
            RecordStore store;
            RecordEnumeration records;
            // With no route index record yet one is added; otherwise each existing one is
            // overwritten with the same eight bytes, tag 1 then the index.
            if ((records = (store = RecordStore.openRecordStore(name, true)).enumerateRecords(new IntRecordFilter(1), null, false)).numRecords() == 0) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream output;
                (output = new DataOutputStream(bytes)).writeInt(1);
                output.writeInt(this.routeIndex);
                output.flush();
                byte[] data = bytes.toByteArray();
                bytes.close();
                store.addRecord(data, 0, data.length);
            } else {
                int lastId = -1;

                while(records.hasNextElement()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream output;
                    (output = new DataOutputStream(bytes)).writeInt(1);
                    output.writeInt(this.routeIndex);
                    output.flush();
                    byte[] data = bytes.toByteArray();
                    bytes.close();

                    int recordId = records.nextRecordId();
                    while (recordId == lastId) {
                        records.nextRecord();
                    }

                    lastId = recordId;
                    // setRecord rewrites the record under its existing id, so the number of
                    // records does not change.
                    store.setRecord(recordId, data, 0, data.length);
                }
            }

            records.destroy();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Leaves hostIndex at -1 when no host index record exists; with several records the last one
     * read wins.
     */
    private void loadHostIndex() {
        String name = this.storeName;

        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            RecordEnumeration records = store.enumerateRecords(new IntRecordFilter(2), null, false);

            while(records.hasNextElement()) {
                ByteArrayInputStream bytes = new ByteArrayInputStream(records.nextRecord());
                DataInputStream input;
                (input = new DataInputStream(bytes)).readInt();
                this.hostIndex = input.readInt();
                input.close();
            }

            records.destroy();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same add-or-rewrite scheme as setRouteIndex, writing tag 2 followed by the index.
     */
    public final void setHostIndex(int index) {
        this.hostIndex = index;
        String name = this.storeName;

        try {
            RecordStore store;
            RecordEnumeration records;
            if ((records = (store = RecordStore.openRecordStore(name, true)).enumerateRecords(new IntRecordFilter(2), null, false)).numRecords() == 0) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream output;
                (output = new DataOutputStream(bytes)).writeInt(2);
                output.writeInt(index);
                output.flush();
                byte[] data = bytes.toByteArray();
                bytes.close();
                store.addRecord(data, 0, data.length);
            } else {
                int lastId = -1;

                while(records.hasNextElement()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream output;
                    (output = new DataOutputStream(bytes)).writeInt(2);
                    output.writeInt(index);
                    output.flush();
                    byte[] data = bytes.toByteArray();
                    bytes.close();

                    int recordId = records.nextRecordId();
                    while (recordId == lastId) {
                        records.nextRecord();
                    }

                    lastId = recordId;
                    store.setRecord(recordId, data, 0, data.length);
                }
            }

            records.destroy();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Leaves routeIndex unchanged when no route index record exists; with several records the last
     * one read wins.
     */
    private void loadRouteIndex() {
        String name = this.storeName;

        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            RecordEnumeration records = store.enumerateRecords(new IntRecordFilter(1), null, false);

            while(records.hasNextElement()) {
                ByteArrayInputStream bytes = new ByteArrayInputStream(records.nextRecord());
                DataInputStream input;
                (input = new DataInputStream(bytes)).readInt();
                this.routeIndex = input.readInt();
                input.close();
            }

            records.destroy();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes the fields in exactly the order readFrom reads them: encoded app id and merchant id,
     * each array as a count then its items, the encoded secret, defaultRouteIndex, then the two
     * flags as int 1 or 0. Changing the order in one method without the other makes stored data
     * unreadable.
     */
    private void writeTo(DataOutputStream output) {
        try {
            output.writeUTF(StringCodec.encode(this.appId));
            output.writeUTF(StringCodec.encode(this.merchantId));
            output.writeInt(this.routes.length);

            int index;
            for(index = 0; index < this.routes.length; ++index) {
                this.routes[index].write(output);
            }

            output.writeInt(this.settings.length);

            for(index = 0; index < this.settings.length; ++index) {
                this.settings[index].write(output);
            }

            output.writeInt(this.providers.length);

            for(index = 0; index < this.providers.length; ++index) {
                this.providers[index].write(output);
            }

            output.writeUTF(StringCodec.encode(this.secret));
            output.writeInt(this.defaultRouteIndex);
            output.writeInt(this.enabled ? 1 : 0);
            output.writeInt(this.autoSwitch ? 1 : 0);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Parses a configuration body in writeTo order, then chooses the current provider and route;
     * it closes the stream in every case, so the caller must not reuse it.
     */
    public final void readFrom(DataInputStream input) {
        try {
            try {
                this.appId = StringDecoder.decode(input.readUTF());
                this.merchantId = StringDecoder.decode(input.readUTF());
                // Array sizes come straight from the stream; a count of 0 gives an empty array and
                // skips the loop.
                this.routes = new AccountInfo[input.readInt()];

                int index;
                for(index = 0; index < this.routes.length; ++index) {
                    this.routes[index] = new AccountInfo(input);
                }

                this.settings = new KeyValue[input.readInt()];

                for(index = 0; index < this.settings.length; ++index) {
                    this.settings[index] = new KeyValue(input);
                }

                this.providers = new Profile[input.readInt()];

                for(index = 0; index < this.providers.length; ++index) {
                    this.providers[index] = new Profile(input);
                }

                this.secret = StringDecoder.decode(input.readUTF());
                this.defaultRouteIndex = input.readInt();
                // Flags are stored as ints and only the value 1 counts as true.
                this.enabled = input.readInt() == 1;
                this.autoSwitch = input.readInt() == 1;

                // Pick the provider whose label contains the SMS center, else a default one.
                String center = this.smsCenter;
                Profile provider = null;
                // Matching is skipped when no SMS center was found; a label containing the center
                // text anywhere matches, and the first such provider in stored order is taken.
                if (!center.equals("null")) {
                    for(index = 0; index < this.providers.length; ++index) {
                        if (this.providers[index].label.indexOf(center) != -1) {
                            provider = this.providers[index];
                            break;
                        }
                    }
                }

                if (provider == null) {
                    provider = new Profile("ch");
                }

                this.currentProvider = provider;
                Profile selected = this.currentProvider;

                // Pick the route matching the provider, else the default route.
                AccountInfo route = null;
                for(index = 0; index < this.routes.length; ++index) {
                    // A route matches when its avatar contains the provider url and its balance
                    // equals the provider version; the first match in stored order wins.
                    if (this.routes[index].avatar.indexOf(selected.url) != -1 && this.routes[index].balance == selected.version) {
                        route = this.routes[index];
                        break;
                    }
                }

                if (route == null) {
                    route = this.routes[this.defaultRouteIndex];
                }

                this.currentRoute = route;
            } catch (IOException e) {
                // Incomplete data: load falls back to the defaults, an update is not saved.
                throw new RuntimeException(e.toString());
            }

        } finally {
            try {
                // Closing here also closes the resource stream opened by loadDefaults.
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    public final void save() {
        String name = this.storeName;

        try {
            RecordStore store;
            RecordEnumeration records;
            // Stores the full configuration under tag 0, adding one record when none exists or
            // writing the same bytes over every existing configuration record.
            if ((records = (store = RecordStore.openRecordStore(name, true)).enumerateRecords(new IntRecordFilter(0), null, false)).numRecords() == 0) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream output;
                (output = new DataOutputStream(bytes)).writeInt(0);
                this.writeTo(output);
                output.flush();
                byte[] data = bytes.toByteArray();
                bytes.close();
                store.addRecord(data, 0, data.length);
            } else {
                int lastId = -1;

                while(records.hasNextElement()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream output;
                    (output = new DataOutputStream(bytes)).writeInt(0);
                    this.writeTo(output);
                    output.flush();
                    byte[] data = bytes.toByteArray();
                    bytes.close();

                    int recordId = records.nextRecordId();
                    while (recordId == lastId) {
                        records.nextRecord();
                    }

                    lastId = recordId;
                    store.setRecord(recordId, data, 0, data.length);
                }
            }

            records.destroy();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    static {
        new ConfigStore();
    }
}
