// Stand-in of the Oboe audio output device, for builds of vban-lib that are not for Android (the
// tests on this machine); on Android the real Oboe library is used. It holds only the members
// that vban-lib calls. Once started, a stream calls the data callback from its own thread every
// framesPerCallback / sampleRate seconds (48000 Hz and 192 frames where unset) and, where the
// environment variable OBOE_STANDIN_OUTPUT names a file, appends each buffer it plays to it as
// raw 32-bit float samples; else it drops them.
#ifndef OBOE_STANDIN_OBOE_H
#define OBOE_STANDIN_OBOE_H

#include <atomic>
#include <cstdint>
#include <memory>
#include <thread>

namespace oboe {

constexpr int32_t kUnspecified = 0;

enum class Result : int32_t { OK = 0 };
enum class DataCallbackResult : int32_t { Continue = 0, Stop };
enum class AudioFormat : int32_t { Float = 2 };
enum class AudioApi : int32_t { Unspecified = kUnspecified, OpenSLES, AAudio };

class AudioStream;

class AudioStreamDataCallback {
public:
    virtual ~AudioStreamDataCallback() = default;
    virtual DataCallbackResult onAudioReady(AudioStream *audioStream, void *audioData, int32_t numFrames) = 0;
};

class AudioStream {
public:
    AudioStream(int32_t sampleRate, int32_t framesPerCallback, int32_t channelCount,
                AudioStreamDataCallback *callback);
    ~AudioStream();
    Result requestStart();
    Result requestStop();
    Result close();
    int32_t getSampleRate() const { return mSampleRate; }

private:
    void play();

    int32_t mSampleRate;
    int32_t mFramesPerCallback;
    int32_t mChannelCount;
    AudioStreamDataCallback *mCallback;
    std::atomic<bool> mStarted{false};
    std::thread mThread;
};

class AudioStreamBuilder {
public:
    AudioStreamBuilder *setFormat(AudioFormat) { return this; }
    AudioStreamBuilder *setChannelCount(int32_t channelCount) { mChannelCount = channelCount; return this; }
    AudioStreamBuilder *setSampleRate(int32_t sampleRate) { mSampleRate = sampleRate; return this; }
    AudioStreamBuilder *setFramesPerCallback(int32_t frames) { mFramesPerCallback = frames; return this; }
    AudioStreamBuilder *setDeviceId(int32_t) { return this; }
    AudioStreamBuilder *setAudioApi(AudioApi) { return this; }
    AudioStreamBuilder *setDataCallback(AudioStreamDataCallback *callback) { mCallback = callback; return this; }
    Result openStream(std::shared_ptr<AudioStream> &stream);

private:
    int32_t mChannelCount = 2;
    int32_t mSampleRate = kUnspecified;
    int32_t mFramesPerCallback = kUnspecified;
    AudioStreamDataCallback *mCallback = nullptr;
};

}  // namespace oboe

#endif
