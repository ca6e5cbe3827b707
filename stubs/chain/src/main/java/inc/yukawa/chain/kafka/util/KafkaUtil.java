/* Stand-in for the platform framework (not its source): Kafka helpers. */
package inc.yukawa.chain.kafka.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serdes;

public final class KafkaUtil {

    private KafkaUtil() {
    }

    /**
     * A JSON serde written and read with the given mapper; null stays null (a record with no
     * value). JSON is the same for keys and values, so isKey changes nothing.
     */
    public static <T> Serde<T> getSerDes(Class<T> type, boolean isKey, ObjectMapper mapper) {
        return Serdes.serdeFrom((topic, data) -> {
            try {
                return data == null ? null : mapper.writeValueAsBytes(data);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, (topic, bytes) -> {
            try {
                return bytes == null ? null : mapper.readValue(bytes, type);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
