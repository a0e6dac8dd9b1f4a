// Stand-in of the Oboe audio output device (see include/oboe/Oboe.h): a stream plays by calling
// the data callback in real time from its own thread, and writes what it plays to the file that
// OBOE_STANDIN_OUTPUT names.
#include <oboe/Oboe.h>

#include <chrono>
#include <cstdio>
#include <cstdlib>
#include <vector>

namespace oboe {

Result AudioStreamBuilder::openStream(std::shared_ptr<AudioStream> &stream) {
    stream = std::make_shared<AudioStream>(mSampleRate == kUnspecified ? 48000 : mSampleRate,
                                           mFramesPerCallback == kUnspecified ? 192 : mFramesPerCallback,
                                           mChannelCount, mCallback);
    return Result::OK;
}

AudioStream::AudioStream(int32_t sampleRate, int32_t framesPerCallback, int32_t channelCount,
                         AudioStreamDataCallback *callback)
    : mSampleRate(sampleRate), mFramesPerCallback(framesPerCallback), mChannelCount(channelCount),
      mCallback(callback) {}

AudioStream::~AudioStream() { requestStop(); }

Result AudioStream::requestStart() {
    if (!mStarted.exchange(true)) mThread = std::thread(&AudioStream::play, this);
    return Result::OK;
}

Result AudioStream::requestStop() {
    mStarted = false;
    if (mThread.joinable()) mThread.join();
    return Result::OK;
}

Result AudioStream::close() { return requestStop(); }

void AudioStream::play() {
    std::vector<float> buffer(mFramesPerCallback * mChannelCount);
    const char *path = std::getenv("OBOE_STANDIN_OUTPUT");
    FILE *output = path != nullptr && *path != '\0' ? std::fopen(path, "ab") : nullptr;
    const auto period = std::chrono::duration_cast<std::chrono::steady_clock::duration>(
        std::chrono::duration<double>(double(mFramesPerCallback) / mSampleRate));
    auto next = std::chrono::steady_clock::now();
    while (mStarted && mCallback->onAudioReady(this, buffer.data(), mFramesPerCallback) == DataCallbackResult::Continue) {
        if (output != nullptr) {
            std::fwrite(buffer.data(), sizeof(float), buffer.size(), output);
            std::fflush(output);
        }
        next += period;
        std::this_thread::sleep_until(next);
    }
    if (output != nullptr) std::fclose(output);
}

}  // namespace oboe
