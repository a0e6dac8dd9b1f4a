// vban-lib: the VBAN receptor of the app. It hears VBAN audio streams over UDP, keeps the list of
// the streams heard with their error counts, buffers the selected stream and plays it through an
// Oboe output stream (channel pair by mode, mono, EQ, gain, mute), with peak levels and callback
// timing for the UI. One receptor, global to the library, serves MainActivity, SettingsActivity
// and VBANPlaybackService. Every call is safe before RECEPTOR_Init or after RECEPTOR_End.
#include <jni.h>
#include <oboe/Oboe.h>

#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include <unistd.h>

#include <algorithm>
#include <array>
#include <atomic>
#include <chrono>
#include <cmath>
#include <cstring>
#include <deque>
#include <mutex>
#include <string>
#include <thread>
#include <vector>

namespace {

const int kHeaderSize = 28;
const int kSampleRates[] = {6000, 12000, 24000, 48000, 96000, 192000, 384000, 8000, 16000, 32000, 64000,
                            128000, 256000, 512000, 11025, 22050, 44100, 88200, 176400, 352800, 705600};
const int kRateCount = sizeof(kSampleRates) / sizeof(kSampleRates[0]);
// By data type (byte 7, bits 0-2): 1 = 16-bit int, 2 = 24-bit int, 3 = 32-bit int, 4 = 32-bit float.
const int kSampleSizes[] = {0, 2, 3, 4, 4};
const char *const kFormatNames[] = {"", "16 bits", "24 bits", "32 bits", "32 bits float"};
// Buffered latency by network quality 0 to 4.
const int kQualityLatencyMs[] = {10, 20, 40, 80, 160};

const int kStatusOverflow = 0x10000;
const int kStatusCorrupt = 0x20000;
const int kStatusOrder = 0x40000;
const int kStatusMissing = 0x80000;
const int kStatusUnderrun = 0x100000;

enum Param { kGain, kMute, kMono, kMode, kEqBass, kEqMed, kEqHigh, kParamCount };

struct Stream {
    std::string name, ip;
    int rate = 0, channels = 0, dataType = 0;
    bool counting = false;
    uint32_t nextFrame = 0;
    int received = 0, missing = 0, disorder = 0, corrupt = 0, status = 0;
};

// Channels 1 to 8 of one frame of the selected stream.
using Frame = std::array<float, 8>;

// One RBJ biquad on both output channels (transposed direct form II).
struct Biquad {
    enum Shape { kLowShelf, kPeak, kHighShelf };
    double b0 = 1, b1 = 0, b2 = 0, a1 = 0, a2 = 0;
    double z[2][2] = {};

    void setup(Shape shape, double frequency, double gainDb, double rate) {
        double a = std::pow(10.0, gainDb / 40), w = 2 * M_PI * frequency / rate;
        double cosw = std::cos(w), alpha = std::sin(w) / 2 * (shape == kPeak ? 1 : std::sqrt(2.0));
        double s = 2 * std::sqrt(a) * alpha, sign = shape == kHighShelf ? -1 : 1;
        double a0;
        if (shape == kPeak) {
            b0 = 1 + alpha * a, b1 = -2 * cosw, b2 = 1 - alpha * a;
            a0 = 1 + alpha / a, a1 = -2 * cosw, a2 = 1 - alpha / a;
        } else {
            b0 = a * ((a + 1) - sign * (a - 1) * cosw + s);
            b1 = sign * 2 * a * ((a - 1) - sign * (a + 1) * cosw);
            b2 = a * ((a + 1) - sign * (a - 1) * cosw - s);
            a0 = (a + 1) + sign * (a - 1) * cosw + s;
            a1 = -sign * 2 * ((a - 1) + sign * (a + 1) * cosw);
            a2 = (a + 1) + sign * (a - 1) * cosw - s;
        }
        b0 /= a0, b1 /= a0, b2 /= a0, a1 /= a0, a2 /= a0;
    }

    float process(int channel, float x) {
        double *state = z[channel], y = b0 * x + state[0];
        state[0] = b1 * x - a1 * y + state[1];
        state[1] = b2 * x - a2 * y;
        return float(y);
    }
};

// EQ bass, medium and high.
const Biquad::Shape kEqShapes[] = {Biquad::kLowShelf, Biquad::kPeak, Biquad::kHighShelf};
const double kEqFrequencies[] = {200, 1000, 5000};

float decodeSample(const uint8_t *b, int dataType) {
    switch (dataType) {
        case 1: return int16_t(b[0] | b[1] << 8) / 32768.0f;
        case 2: return int32_t(uint32_t(b[0]) << 8 | uint32_t(b[1]) << 16 | uint32_t(b[2]) << 24) / 2147483648.0f;
        case 3: return int32_t(b[0] | b[1] << 8 | b[2] << 16 | uint32_t(b[3]) << 24) / 2147483648.0f;
        default: {
            float value;  // little-endian, as on every host the app runs on
            std::memcpy(&value, b, sizeof value);
            return value;
        }
    }
}

class Receptor : public oboe::AudioStreamDataCallback {
public:
    std::mutex control;  // start, stop, init, end; taken before data, never by the threads
    std::mutex data;     // everything the network and output threads touch
    std::atomic<bool> initialized{false};

    // Set by the callers; used at the next start.
    int port = 6980;
    int quality = 1;
    int audioApi = oboe::kUnspecified, deviceId = oboe::kUnspecified;
    int sampleRate = oboe::kUnspecified, bufferSize = oboe::kUnspecified;

    int delayMs = 0;
    float params[kParamCount] = {};
    std::vector<Stream> streams;
    std::string selectedName, selectedIp;

    std::deque<Frame> buffer;  // the selected stream's frames, at bufferRate
    int bufferRate = 0;
    double readPosition = 0;
    bool buffering = true;
    float peaks[8] = {};
    int callbackCounts[4] = {};
    double callbackMs = 0;
    Biquad equalizer[3];  // bass, medium, high, on the output

    std::shared_ptr<oboe::AudioStream> output;
    int socketFd = -1;
    std::atomic<bool> listening{false};
    std::thread receiver;

    ~Receptor() { stop(); }  // joins the threads before the statics go, at the process's exit

    int latencyMs() const { return kQualityLatencyMs[std::clamp(quality, 0, 4)] + delayMs; }

    Stream *find(const std::string &name, const std::string &ip) {
        for (Stream &stream : streams)
            if (stream.name == name && stream.ip == ip) return &stream;
        return nullptr;
    }

    void select(const std::string &name, const std::string &ip) {
        std::lock_guard<std::mutex> guard(data);
        selectedName = name, selectedIp = ip;
        buffer.clear();
        readPosition = 0;
        buffering = true;
        std::fill(std::begin(peaks), std::end(peaks), 0.0f);
    }

    long start() {
        std::lock_guard<std::mutex> guard(control);
        if (!initialized || output) return 0;
        int fd = socket(AF_INET, SOCK_DGRAM, 0);
        if (fd < 0) return -1;
        int reuse = 1;
        setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &reuse, sizeof reuse);
        sockaddr_in address = {};
        address.sin_family = AF_INET;
        address.sin_addr.s_addr = htonl(INADDR_ANY);
        address.sin_port = htons(port);
        if (bind(fd, reinterpret_cast<sockaddr *>(&address), sizeof address) < 0) {
            ::close(fd);
            return -1;
        }
        oboe::AudioStreamBuilder builder;
        builder.setFormat(oboe::AudioFormat::Float)
            ->setChannelCount(2)
            ->setSampleRate(sampleRate)
            ->setFramesPerCallback(bufferSize)
            ->setDeviceId(deviceId)
            ->setAudioApi(static_cast<oboe::AudioApi>(audioApi))
            ->setDataCallback(this);
        {
            std::lock_guard<std::mutex> dataGuard(data);
            buffering = true;
            std::fill(std::begin(callbackCounts), std::end(callbackCounts), 0);
            callbackMs = 0;
        }
        if (builder.openStream(output) != oboe::Result::OK || output->requestStart() != oboe::Result::OK) {
            ::close(fd);
            closeOutput();
            return -2;
        }
        socketFd = fd;
        listening = true;
        receiver = std::thread(&Receptor::receive, this, fd);
        return 0;
    }

    long stop() {
        std::lock_guard<std::mutex> guard(control);
        if (socketFd >= 0) {
            listening = false;
            shutdown(socketFd, SHUT_RDWR);  // wakes the receiver out of recvfrom
            receiver.join();
            ::close(socketFd);
            socketFd = -1;
        }
        closeOutput();
        return 0;
    }

    void closeOutput() {
        if (!output) return;
        output->requestStop();
        output->close();
        output.reset();
    }

    void end() {
        stop();
        std::lock_guard<std::mutex> guard(control);
        std::lock_guard<std::mutex> dataGuard(data);
        initialized = false;
        streams.clear();
        selectedName.clear(), selectedIp.clear();
        buffer.clear();
    }

    void receive(int fd) {
        std::vector<uint8_t> packet(65536);
        while (listening) {
            sockaddr_in from = {};
            socklen_t fromLength = sizeof from;
            ssize_t length = recvfrom(fd, packet.data(), packet.size(), 0, reinterpret_cast<sockaddr *>(&from), &fromLength);
            if (length <= 0) continue;
            char ip[INET_ADDRSTRLEN] = {};
            inet_ntop(AF_INET, &from.sin_addr, ip, sizeof ip);
            onPacket(packet.data(), int(length), ip);
        }
    }

    void onPacket(const uint8_t *p, int length, const char *ip) {
        if (length < kHeaderSize || std::memcmp(p, "VBAN", 4) != 0 || (p[4] & 0xE0) != 0) return;
        const char *name = reinterpret_cast<const char *>(p + 8);
        std::string streamName(name, strnlen(name, 16));
        std::lock_guard<std::mutex> guard(data);
        Stream *found = find(streamName, ip);
        if (found == nullptr) {
            streams.push_back(Stream{streamName, ip});
            found = &streams.back();
        }
        Stream &stream = *found;
        stream.received++;
        int rateIndex = p[4] & 0x1F, samples = p[5] + 1, channels = p[6] + 1, dataType = p[7] & 0x07;
        if (rateIndex >= kRateCount || dataType < 1 || dataType > 4 || (p[7] >> 4) != 0
            || length != kHeaderSize + samples * channels * kSampleSizes[dataType]) {
            stream.corrupt++;
            stream.status |= kStatusCorrupt;
            return;
        }
        uint32_t frame = p[24] | p[25] << 8 | p[26] << 16 | uint32_t(p[27]) << 24;
        if (stream.counting && frame > stream.nextFrame) {
            stream.missing += int(frame - stream.nextFrame);
            stream.status |= kStatusMissing;
        } else if (stream.counting && frame < stream.nextFrame) {
            stream.disorder++;
            stream.status |= kStatusOrder;
        }
        stream.counting = true;
        stream.nextFrame = frame + 1;
        stream.rate = kSampleRates[rateIndex], stream.channels = channels, stream.dataType = dataType;
        if (stream.name != selectedName || stream.ip != selectedIp) return;

        const uint8_t *sample = p + kHeaderSize;
        for (int i = 0; i < samples; i++) {
            Frame values = {};
            for (int c = 0; c < channels; c++, sample += kSampleSizes[dataType]) {
                if (c >= 8) continue;
                values[c] = decodeSample(sample, dataType);
                peaks[c] = std::max(peaks[c], std::fabs(values[c]));
            }
            if (channels == 1) values[1] = values[0];  // a one-channel stream feeds both sides
            buffer.push_back(values);
        }
        bufferRate = stream.rate;
        size_t capacity = size_t(latencyMs() + 1000) * bufferRate / 1000;
        if (buffer.size() > capacity) {
            buffer.erase(buffer.begin(), buffer.begin() + (buffer.size() - capacity));
            stream.status |= kStatusOverflow;
        }
    }

    oboe::DataCallbackResult onAudioReady(oboe::AudioStream *audioStream, void *audioData, int32_t numFrames) override {
        auto begin = std::chrono::steady_clock::now();
        int outputRate = audioStream->getSampleRate();
        float *out = static_cast<float *>(audioData);
        std::lock_guard<std::mutex> guard(data);
        for (int band = 0; band < 3; band++) {
            equalizer[band].setup(kEqShapes[band], kEqFrequencies[band],
                                  std::clamp(params[kEqBass + band], -12.0f, 12.0f), outputRate);
        }
        size_t needed = std::max<size_t>(2, size_t(latencyMs()) * bufferRate / 1000);
        if (buffering && bufferRate > 0 && buffer.size() >= needed) buffering = false;
        double step = double(bufferRate) / outputRate;
        int pair = 2 * std::clamp(int(params[kMode]), 0, 3);
        float gain = std::pow(10.0f, std::clamp(params[kGain], -60.0f, 12.0f) / 20);
        for (int i = 0; i < numFrames; i++) {
            float left = 0, right = 0;
            size_t k = size_t(readPosition);
            if (!buffering && k + 1 >= buffer.size()) {
                buffering = true;
                if (Stream *stream = find(selectedName, selectedIp)) stream->status |= kStatusUnderrun;
            }
            if (!buffering) {
                float t = float(readPosition - k);
                left = buffer[k][pair] + (buffer[k + 1][pair] - buffer[k][pair]) * t;
                right = buffer[k][pair + 1] + (buffer[k + 1][pair + 1] - buffer[k][pair + 1]) * t;
                readPosition += step;
            }
            if (params[kMono] != 0) left = right = (left + right) / 2;
            for (Biquad &filter : equalizer) left = filter.process(0, left), right = filter.process(1, right);
            out[2 * i] = params[kMute] != 0 ? 0 : left * gain;
            out[2 * i + 1] = params[kMute] != 0 ? 0 : right * gain;
        }
        size_t used = std::min(buffer.size(), size_t(readPosition));
        buffer.erase(buffer.begin(), buffer.begin() + used);
        readPosition -= used;

        double spentMs = std::chrono::duration<double, std::milli>(std::chrono::steady_clock::now() - begin).count();
        double share = spentMs / (1000.0 * numFrames / outputRate);
        callbackCounts[share < 0.1 ? 0 : share < 0.5 ? 1 : share < 1 ? 2 : 3]++;
        callbackMs += spentMs;
        return oboe::DataCallbackResult::Continue;
    }
};

Receptor receptor;

jlong init() {
    receptor.initialized = true;
    return 0;
}

jlong startAudioStream() { return receptor.start(); }

jlong stopAudioStream() { return receptor.initialized ? receptor.stop() : 0; }

jlong end() {
    if (receptor.initialized) receptor.end();
    return 0;
}

// Runs body with the data lock held once the receptor is initialized.
template <typename Body>
void withData(Body body) {
    std::lock_guard<std::mutex> guard(receptor.data);
    if (receptor.initialized) body();
}

void setMsDelay(jint delay) { withData([&] { receptor.delayMs = delay; }); }
void setDefaultPort(jint port) { withData([&] { receptor.port = port; }); }
void setDefaultNetworkQuality(jint quality) { withData([&] { receptor.quality = quality; }); }

jint outputInitLib() {
    std::lock_guard<std::mutex> guard(receptor.data);
    receptor.audioApi = receptor.deviceId = receptor.sampleRate = receptor.bufferSize = oboe::kUnspecified;
    return 0;
}

jint outputEndLib() {
    std::lock_guard<std::mutex> guard(receptor.control);
    receptor.closeOutput();
    return 0;
}

}  // namespace

#define JNI_METHOD(owner, type, name, ...) \
    extern "C" JNIEXPORT type JNICALL Java_com_velbelix_vbanreceptor_##owner##_##name(JNIEnv *env, jobject, ##__VA_ARGS__)

// Shared by MainActivity, SettingsActivity and VBANPlaybackService.
JNI_METHOD(MainActivity, jlong, RECEPTOR_1StartAudioStream) { return startAudioStream(); }
JNI_METHOD(SettingsActivity, jlong, RECEPTOR_1StartAudioStream) { return startAudioStream(); }
JNI_METHOD(Services_VBANPlaybackService, jlong, RECEPTOR_1StartAudioStream) { return startAudioStream(); }
JNI_METHOD(MainActivity, jlong, RECEPTOR_1StopAudioStream) { return stopAudioStream(); }
JNI_METHOD(SettingsActivity, jlong, RECEPTOR_1StopAudioStream) { return stopAudioStream(); }
JNI_METHOD(Services_VBANPlaybackService, jlong, RECEPTOR_1StopAudioStream) { return stopAudioStream(); }
JNI_METHOD(MainActivity, jlong, RECEPTOR_1Init) { return init(); }
JNI_METHOD(Services_VBANPlaybackService, jlong, RECEPTOR_1Init) { return init(); }
JNI_METHOD(MainActivity, jlong, RECEPTOR_1End) { return end(); }
JNI_METHOD(Services_VBANPlaybackService, jlong, RECEPTOR_1End) { return end(); }
JNI_METHOD(MainActivity, void, RECEPTOR_1SetMsDelay, jint delay) { setMsDelay(delay); }
JNI_METHOD(SettingsActivity, void, RECEPTOR_1SetMsDelay, jint delay) { setMsDelay(delay); }
JNI_METHOD(MainActivity, void, VBAN_1SetDefaultPort, jint port) { setDefaultPort(port); }
JNI_METHOD(SettingsActivity, void, VBAN_1SetDefaultPort, jint port) { setDefaultPort(port); }
JNI_METHOD(MainActivity, void, VBAN_1SetDefaultNetworkQuality, jint quality) { setDefaultNetworkQuality(quality); }
JNI_METHOD(SettingsActivity, void, VBAN_1SetDefaultNetworkQuality, jint quality) { setDefaultNetworkQuality(quality); }
JNI_METHOD(Services_VBANPlaybackService, jint, AUDIOOUT_1InitLib) { return outputInitLib(); }
JNI_METHOD(Services_VBANPlaybackService, jint, AUDIOOUT_1EndLib) { return outputEndLib(); }

// MainActivity alone.
JNI_METHOD(MainActivity, void, RECEPTOR_1SetCurrentSamplingRate, jint rate) { withData([&] { receptor.sampleRate = rate; }); }
JNI_METHOD(MainActivity, void, RECEPTOR_1SetCurrentBufferSize, jint size) { withData([&] { receptor.bufferSize = size; }); }
JNI_METHOD(MainActivity, void, RECEPTOR_1SetAudioDeviceId, jint id) { withData([&] { receptor.deviceId = id; }); }
JNI_METHOD(MainActivity, void, RECEPTOR_1SetAudioApi, jint api) { withData([&] { receptor.audioApi = api; }); }

JNI_METHOD(MainActivity, jint, RECEPTOR_1isPlaying) {
    std::lock_guard<std::mutex> guard(receptor.control);
    return receptor.output ? 1 : 0;
}

JNI_METHOD(MainActivity, void, VB_1SelectStreamToListen, jstring name, jstring ip) {
    if (!receptor.initialized) return;
    const char *nameChars = env->GetStringUTFChars(name, nullptr), *ipChars = env->GetStringUTFChars(ip, nullptr);
    receptor.select(nameChars, ipChars);
    env->ReleaseStringUTFChars(name, nameChars);
    env->ReleaseStringUTFChars(ip, ipChars);
}

JNI_METHOD(MainActivity, jint, RECEPTOR_1SetParameters, jint param, jfloat value) {
    if (param < 0 || param >= kParamCount) return receptor.initialized ? -1 : 0;
    withData([&] { receptor.params[param] = value; });
    return 0;
}

JNI_METHOD(MainActivity, jfloat, RECEPTOR_1GetParameters, jint param) {
    float value = 0;
    if (param >= 0 && param < kParamCount) withData([&] { value = receptor.params[param]; });
    return value;
}

JNI_METHOD(MainActivity, jint, VBAN_1GetStreamList_1Number) {
    jint number = 0;
    withData([&] { number = jint(receptor.streams.size()); });
    return number;
}

JNI_METHOD(MainActivity, jintArray, VBAN_1GetError_1InStream, jint index) {
    jint errors[5] = {};
    withData([&] {
        if (index < 0 || size_t(index) >= receptor.streams.size()) return;
        Stream &stream = receptor.streams[index];
        jint values[5] = {stream.received, stream.missing, stream.disorder, stream.corrupt, stream.status};
        std::copy(values, values + 5, errors);
        stream.status = 0;
    });
    jintArray result = env->NewIntArray(5);
    env->SetIntArrayRegion(result, 0, 5, errors);
    return result;
}

JNI_METHOD(MainActivity, jfloatArray, RECEPTOR_1GetLevel) {
    jfloat levels[8] = {};
    withData([&] {
        for (int c = 0; c < 8; c++) {
            levels[c] = receptor.peaks[c] > 0 ? 20 * std::log10(receptor.peaks[c]) : -200.0f;
            receptor.peaks[c] = 0;
        }
    });
    jfloatArray result = env->NewFloatArray(8);
    env->SetFloatArrayRegion(result, 0, 8, levels);
    return result;
}

JNI_METHOD(MainActivity, jintArray, RECEPTOR_1GetTimeInCallback) {
    jint counts[4] = {};
    withData([&] { std::copy(receptor.callbackCounts, receptor.callbackCounts + 4, counts); });
    jintArray result = env->NewIntArray(4);
    env->SetIntArrayRegion(result, 0, 4, counts);
    return result;
}

JNI_METHOD(MainActivity, jfloat, RECEPTOR_1GetAvgTimeInCallback) {
    float average = 0;
    withData([&] {
        int calls = 0;
        for (int count : receptor.callbackCounts) calls += count;
        if (calls > 0) average = float(receptor.callbackMs / calls);
    });
    return average;
}

JNI_METHOD(MainActivity, jobjectArray, VB_1getListStream) {
    jclass type = env->FindClass("com/velbelix/vbanreceptor/classes/VBANStream");
    jmethodID create = env->GetMethodID(type, "<init>", "()V");
    jmethodID setIndex = env->GetMethodID(type, "setIndex", "(I)V");
    jmethodID setName = env->GetMethodID(type, "setStreamName", "(Ljava/lang/String;)V");
    jmethodID setIp = env->GetMethodID(type, "setStreamIp", "(Ljava/lang/String;)V");
    jmethodID setRate = env->GetMethodID(type, "setStreamSamplingRate", "(I)V");
    jmethodID setChannels = env->GetMethodID(type, "setStreamNbChannel", "(I)V");
    jmethodID setFormatBit = env->GetMethodID(type, "setStreamFormatBit", "(I)V");
    jmethodID setFormat = env->GetMethodID(type, "setStringFormat", "(Ljava/lang/String;)V");
    std::vector<Stream> streams;
    bool initialized = false;
    withData([&] { streams = receptor.streams, initialized = true; });
    if (!initialized) return env->NewObjectArray(0, type, nullptr);

    jobjectArray result = env->NewObjectArray(jsize(streams.size() + 1), type, nullptr);
    jobject selectEntry = env->NewObject(type, create);
    env->CallVoidMethod(selectEntry, setIndex, -1);
    env->SetObjectArrayElement(result, 0, selectEntry);
    for (size_t i = 0; i < streams.size(); i++) {
        const Stream &stream = streams[i];
        jobject entry = env->NewObject(type, create);
        jstring name = env->NewStringUTF(stream.name.c_str()), ip = env->NewStringUTF(stream.ip.c_str());
        jstring format = env->NewStringUTF(kFormatNames[stream.dataType]);
        env->CallVoidMethod(entry, setIndex, jint(i));
        env->CallVoidMethod(entry, setName, name);
        env->CallVoidMethod(entry, setIp, ip);
        env->CallVoidMethod(entry, setRate, stream.rate);
        env->CallVoidMethod(entry, setChannels, stream.channels);
        env->CallVoidMethod(entry, setFormatBit, stream.dataType);
        env->CallVoidMethod(entry, setFormat, format);
        env->SetObjectArrayElement(result, jsize(i + 1), entry);
        env->DeleteLocalRef(entry), env->DeleteLocalRef(name), env->DeleteLocalRef(ip), env->DeleteLocalRef(format);
    }
    return result;
}
