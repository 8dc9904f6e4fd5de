/*
 * Checks that an ObjectMapper with MetricsModule registered writes a CollectorRegistry as four
 * groups (gauges, counters, histograms, summaries), each keyed by metric name, and writes a lone
 * Sample as its labels followed by its value. Each test serializes to text and parses it back into
 * a tree. The samples helper then flattens each sample into a string, so the assertions compare
 * plain lists.
 */
package es.belravex.prometheus.client.json;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.prometheus.client.Collector.MetricFamilySamples.Sample;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.Histogram;
import io.prometheus.client.Summary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class MetricsModuleTest {

    private final ObjectMapper mapper = new ObjectMapper().registerModule(new MetricsModule());

    private JsonNode write(Object value) throws Exception {
        // The round trip through a string means the assertions see the JSON as actually written,
        // not the objects passed in.
        return mapper.readTree(mapper.writeValueAsString(value));
    }

    // Each sample as "label=value,...:value", in the order written.
    private static List<String> samples(JsonNode list) {
        List<String> result = new ArrayList<String>();
        for (JsonNode sample : list) {
            StringBuilder text = new StringBuilder();
            Iterator<String> names = sample.fieldNames();
            while (names.hasNext()) {
                String name = names.next();
                // Labels end in a comma and the value gets a colon prefix, giving
                // "room=hall,:19.0". Field order follows the tree, so the ordered assertions also
                // check the order the writer used.
                text.append(name.equals("value") ? ":" + sample.get(name).asDouble() : name + "=" + sample.get(name).asText() + ",");
            }
            result.add(text.toString());
        }
        return result;
    }

    @Test
    public void writesRegistryGroupedByType() throws Exception {
        CollectorRegistry registry = new CollectorRegistry();
        Gauge temperature = Gauge.build().name("temperature").help("h").labelNames("room").register(registry);
        temperature.labels("hall").set(18);
        // The gauge is set to 18 and then incremented, so the expected hall value is 19.0.
        temperature.labels("hall").inc();
        temperature.labels("kitchen").set(21.5);
        Counter requests = Counter.build().name("requests").help("h").register(registry);
        requests.inc();
        // The two increments, 1 and 2, give the expected single value of 3.0.
        requests.inc(2);
        Histogram latency = Histogram.build().name("latency").help("h").buckets(1, 5).register(registry);
        latency.observe(0.5);
        latency.observe(3);
        // The buckets are cumulative: le=1 holds 0.5 (1), le=5 adds 3 (2), and +Inf adds 7 (3).
        // The sum is 10.5.
        latency.observe(7);
        Summary size = Summary.build().name("size").help("h").quantile(0.5, 0.01).register(registry);
        size.observe(2);
        // Two observations of 2 give a median of 2.0, a count of 2 and a sum of 4.0.
        size.observe(2);

        JsonNode json = write(registry);

        List<String> gauge = samples(json.get("gauges").get("temperature"));
        assertEquals(2, gauge.size());
        // Label order between the series is not asserted, so the check uses a size test plus
        // containsAll.
        assertEquals(true, gauge.containsAll(Arrays.asList("room=hall,:19.0", "room=kitchen,:21.5")));
        assertEquals(Arrays.asList(":3.0"), samples(json.get("counters").get("requests")));
        JsonNode histogram = json.get("histograms").get("latency");
        assertEquals(3, histogram.size());
        assertEquals(Arrays.asList("le=1.0,:1.0", "le=5.0,:2.0", "le=+Inf,:3.0"), samples(histogram.get("latency_bucket")));
        assertEquals(Arrays.asList(":3.0"), samples(histogram.get("latency_count")));
        assertEquals(Arrays.asList(":10.5"), samples(histogram.get("latency_sum")));
        JsonNode summary = json.get("summaries").get("size");
        assertEquals(3, summary.size());
        assertEquals(Arrays.asList("quantile=0.5,:2.0"), samples(summary.get("size")));
        assertEquals(Arrays.asList(":2.0"), samples(summary.get("size_count")));
        assertEquals(Arrays.asList(":4.0"), samples(summary.get("size_sum")));
    }

    @Test
    public void writesLoneSampleAsLabelsThenValue() throws Exception {
        Sample sample = new Sample("http", Arrays.asList("method", "path"), Arrays.asList("GET", "/"), 1.5);

        // The single written object is wrapped in an array because samples iterates over a list.
        assertEquals(Arrays.asList("method=GET,path=/,:1.5"), samples(mapper.createArrayNode().add(write(sample))));
    }

    @Test
    public void writesEmptyRegistryAsFourEmptyGroups() throws Exception {
        JsonNode json = write(new CollectorRegistry());

        // An empty registry still writes all four groups, each with no entries.
        assertEquals(4, json.size());
        for (String group : Arrays.asList("gauges", "counters", "histograms", "summaries")) {
            assertEquals(0, json.get(group).size());
        }
    }
}
