/*
 * Serializes a Prometheus collector registry with Jackson as one JSON object holding four maps:
 * gauges, counters, histograms and summaries. Registering the module adds two serializers. The
 * registry serializer sorts each metric family by type into a map keyed by family name. Histogram
 * and summary families are split further by sample name through groupByName. Every sample in those
 * maps is written by the sample serializer as an object of its labels plus its value.
 */
package es.belravex.prometheus.client.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleSerializers;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import io.prometheus.client.Collector.MetricFamilySamples;
import io.prometheus.client.Collector.MetricFamilySamples.Sample;
import io.prometheus.client.CollectorRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetricsModule extends Module {

    @Override
    public String getModuleName() {
        return "prometheus-metrics";
    }

    @Override
    public Version version() {
        return Version.unknownVersion();
    }

    @Override
    public void setupModule(SetupContext context) {
        // Both serializers go in together because writeObjectField in the registry serializer
        // passes each map to the provider, which then looks up the sample serializer for every
        // Sample in the lists.
        context.addSerializers(new SimpleSerializers(Arrays.<JsonSerializer<?>>asList(
                new MetricRegistrySerializer(),
                new SampleSerializer()
        )));
    }

    private static class MetricRegistrySerializer extends StdSerializer<CollectorRegistry> {

        private MetricRegistrySerializer() {
            super(CollectorRegistry.class);
        }

        @Override
        public void serialize(CollectorRegistry registry, JsonGenerator json, SerializerProvider provider) throws IOException {
            json.writeStartObject();

            // These are HashMaps, so family names come out in no fixed order. If two families
            // share a name and type, only the last one seen is kept.
            Map<String, List<Sample>> gaugeMap = new HashMap<String, List<Sample>>();
            Map<String, List<Sample>> counterMap = new HashMap<String, List<Sample>>();
            Map<String, Map<String, List<Sample>>> histogramMap = new HashMap<String, Map<String, List<Sample>>>();
            Map<String, Map<String, List<Sample>>> summaryMap = new HashMap<String, Map<String, List<Sample>>>();

            for (MetricFamilySamples metricFamilySamples : Collections.list(registry.metricFamilySamples())) {
                // Families whose type matches none of these cases, such as untyped ones, are left
                // out of the output entirely.
                switch (metricFamilySamples.type) {
                    case GAUGE: {
                        gaugeMap.put(metricFamilySamples.name, metricFamilySamples.samples);
                        break;
                    }
                    case COUNTER: {
                        counterMap.put(metricFamilySamples.name, metricFamilySamples.samples);
                        break;
                    }
                    case HISTOGRAM: {
                        // Histogram and summary families get one more level, keyed by sample name,
                        // instead of a single flat list of samples.
                        histogramMap.put(metricFamilySamples.name, groupByName(metricFamilySamples.samples));
                        break;
                    }
                    case SUMMARY: {
                        summaryMap.put(metricFamilySamples.name, groupByName(metricFamilySamples.samples));

                    }
                }
            }

            json.writeObjectField("gauges", gaugeMap);
            json.writeObjectField("counters", counterMap);
            json.writeObjectField("histograms", histogramMap);
            json.writeObjectField("summaries", summaryMap);

            json.writeEndObject();
        }

        // Groups the samples of one family by their sample name.
        private static Map<String, List<Sample>> groupByName(List<Sample> samples) {
            Map<String, List<Sample>> map = new HashMap<String, List<Sample>>();
            for (Sample sample: samples) {
                String key = sample.name;
                // For example, samples named x_bucket, x_bucket, x_sum give {x_bucket: [2
                // samples], x_sum: [1 sample]}. Within each list, samples keep their input order.
                if (map.get(key) == null) {
                    map.put(key, new ArrayList<Sample>());
                }
                map.get(key).add(sample);
            }
            return map;
        }
    }

    private static class SampleSerializer extends StdSerializer<Sample> {

        private SampleSerializer() {
            super(Sample.class);
        }

        @Override
        public void serialize(Sample sample, JsonGenerator json, SerializerProvider provider) throws IOException {
            json.writeStartObject();

            List<String> labelNames = sample.labelNames;
            // Each label becomes a field named after the label, paired with its value by index, so
            // labelValues must be at least as long as labelNames. A sample with no labels writes
            // only its value.
            for (int i=0; i<labelNames.size(); i++) {
                String labelName = labelNames.get(i);
                String labelValue = sample.labelValues.get(i);
                json.writeStringField(labelName, labelValue);
            }

            json.writeNumberField("value", sample.value);

            json.writeEndObject();
        }
    }
}
