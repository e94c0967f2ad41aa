/*
 * One decoder is reused for every key: SetKey replaces the key it holds before its product, expiry
 * and features are read. Only keys that it accepts reach the collection. A refusal from the
 * decoder or the collection is printed and the loop moves on. The collection is then saved under
 * PRODUCT and read back into a fresh one, so the printed keys show what the file kept.
 */
import java.util.Iterator;

import com.dranetor.common.keycode.KeyDecoderV2Impl;
import com.dranetor.common.keycode.KeycodeCollectionImpl;
import com.dranetor.common.keycode.KeycodeException;

/**
 * Decodes each keycode, adds it to a collection, saves the collection to FILE under PRODUCT and loads it back.
 * Run from the project's root after the build: java -cp target/classes example/KeycodeExample.java FILE PRODUCT KEY...
 */
public class KeycodeExample {

    public static void main(String[] args) throws KeycodeException {
        // FILE and PRODUCT are required; with no keys after them, an empty collection is still
        // saved.
        if (args.length < 2) {
            System.err.println("usage: java -cp target/classes example/KeycodeExample.java FILE PRODUCT KEY...");
            System.exit(2);
        }
        final KeyDecoderV2Impl decoder = new KeyDecoderV2Impl();
        final KeycodeCollectionImpl collection = new KeycodeCollectionImpl();
        for (int i = 2; i < args.length; i++) {
            try {
                decoder.SetKey(args[i]);
                String decoded = "product " + decoder.GetProduct() + (decoder.IsExpired() ? ", expired" : "");
                for (Iterator f = decoder.GetFeatures().iterator(); f.hasNext(); ) {
                    final String name = (String) f.next();
                    decoded += ", " + name + "=" + decoder.GetProperty(name);
                }
                System.out.println(args[i] + ": " + decoded);
                collection.AddKeycode(args[i]);
            } catch (KeycodeException ex) {
                System.out.println(args[i] + ": refused, " + ex.getMessage());
            }
        }
        // This call is not wrapped in a try, so a SaveFailed here ends main with the exception.
        collection.Save(args[0], args[1]);
        final KeycodeCollectionImpl loaded = new KeycodeCollectionImpl();
        try {
            loaded.Load(args[0], args[1]);
            System.out.println("loaded keys: " + loaded.GetKeys());
        } catch (KeycodeException.LoadFailed ex) {
            System.out.println("load failed: " + ex.getMessage());
        }
    }
}
