package app.camera.analysis;

/** The container class SortKeyComparator kind 1 ranks first (a preview surface). */
public final class PreviewUseCase {
}
