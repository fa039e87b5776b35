// Stand-in for the pro.gravit launcher library: parallel HTTP download of update files.
package pro.gravit.launcher.base;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.Duration;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.*;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class Downloader {
    private final HttpClient http;

    private Downloader(HttpClient http) {
        this.http = http;
    }

    public static Downloader newDownloader(ExecutorService executor) {
        return new Downloader(HttpClient.newBuilder().executor(executor).connectTimeout(Duration.ofSeconds(5)).build());
    }

    /** Downloads baseURL + urlPath to targetDir/filePath for each file, at most threads at once. */
    public CompletableFuture<Void> downloadFiles(List<SizedFile> files, String baseURL, Path targetDir,
                                                 DownloadCallback callback, ExecutorService executor, int threads) {
        Queue<SizedFile> queue = new ConcurrentLinkedQueue<>(files);
        CompletableFuture<?>[] workers = new CompletableFuture<?>[Math.max(1, Math.min(threads, files.size()))];
        for (int i = 0; i < workers.length; i++) {
            workers[i] = CompletableFuture.runAsync(() -> {
                for (SizedFile f; (f = queue.poll()) != null; ) {
                    try {
                        download(f, baseURL, targetDir, callback);
                    } catch (Exception e) {
                        queue.clear(); // остальные потоки останавливаются
                        throw new CompletionException(e);
                    }
                }
            }, executor);
        }
        return CompletableFuture.allOf(workers);
    }

    private void download(SizedFile f, String baseURL, Path targetDir, DownloadCallback cb) throws Exception {
        Path target = targetDir.resolve(f.filePath).normalize();
        if (!target.startsWith(targetDir.normalize())) throw new IOException("Недопустимый путь файла: " + f.filePath);
        Files.createDirectories(target.getParent());
        String url = baseURL + Stream.of(f.urlPath.split("/", -1))
                .map(s -> URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"))
                .collect(Collectors.joining("/"));
        var toFile = new ProgressTrackingBodyHandler<>(HttpResponse.BodyHandlers.ofFile(target,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE), cb);
        HttpResponse<Path> resp = http.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(5)).build(),
                info -> info.statusCode() == 200 ? toFile.apply(info) : HttpResponse.BodySubscribers.replacing(null));
        if (resp.statusCode() != 200) throw new IOException("Ошибка загрузки " + f.urlPath + ": HTTP " + resp.statusCode());
        if (cb != null) {
            synchronized (cb) {
                cb.onComplete(target);
            }
        }
    }

    public static final class SizedFile {
        public final String urlPath;
        public final String filePath;
        public final long size;

        public SizedFile(String urlPath, String filePath, long size) {
            this.urlPath = urlPath;
            this.filePath = filePath;
            this.size = size;
        }
    }

    /** Calls are serialized (synchronized on the callback). */
    public interface DownloadCallback {
        void apply(long diff);

        void onComplete(Path path);
    }

    /** Wraps a body handler and reports the size of each received chunk. */
    public static final class ProgressTrackingBodyHandler<T> implements HttpResponse.BodyHandler<T> {
        private final HttpResponse.BodyHandler<T> delegate;
        private final DownloadCallback callback;

        public ProgressTrackingBodyHandler(HttpResponse.BodyHandler<T> delegate, DownloadCallback callback) {
            this.delegate = delegate;
            this.callback = callback;
        }

        @Override
        public HttpResponse.BodySubscriber<T> apply(HttpResponse.ResponseInfo info) {
            HttpResponse.BodySubscriber<T> inner = delegate.apply(info);
            return new HttpResponse.BodySubscriber<>() {
                @Override
                public CompletionStage<T> getBody() { return inner.getBody(); }

                @Override
                public void onSubscribe(Flow.Subscription s) { inner.onSubscribe(s); }

                @Override
                public void onNext(List<ByteBuffer> items) {
                    long n = items.stream().mapToLong(ByteBuffer::remaining).sum();
                    inner.onNext(items);
                    if (callback != null) {
                        synchronized (callback) {
                            callback.apply(n);
                        }
                    }
                }

                @Override
                public void onError(Throwable e) { inner.onError(e); }

                @Override
                public void onComplete() { inner.onComplete(); }
            };
        }
    }
}
