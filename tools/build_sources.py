#!/usr/bin/env python3
"""Lay out the sources that the build compiles: target/build-src, a tree of links.

Run by Maven (exec-maven-plugin, phase initialize).  args: <basedir> <build dir>
Takes every file under src/main/java except those that build-excluded.txt names (first-commit files that
don't compile yet), and every file under stubs/java (stand-ins for libraries that no registry serves).
"""
import os, shutil, sys

base, build = sys.argv[1], sys.argv[2]
out = os.path.join(build, 'build-src')
excluded = set()
with open(os.path.join(base, 'build-excluded.txt')) as f:
    for line in f:
        line = line.split('#', 1)[0].strip()
        if line:
            excluded.add(line)
shutil.rmtree(out, ignore_errors=True)
n = 0
for top, skip in ((os.path.join(base, 'src', 'main', 'java'), excluded), (os.path.join(base, 'stubs', 'java'), set())):
    for d, _, files in os.walk(top):
        for name in files:
            src = os.path.join(d, name)
            rel = os.path.relpath(src, top)
            if rel in skip or not name.endswith(('.kt', '.java')):
                continue
            dst = os.path.join(out, rel)
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            os.symlink(src, dst)
            n += 1
missing = [p for p in excluded if not os.path.exists(os.path.join(base, 'src', 'main', 'java', p))]
if missing:
    sys.exit('build-excluded.txt names files that do not exist: ' + ', '.join(sorted(missing)))
print(f'build_sources: {n} source files in the build, {len(excluded)} left out (build-excluded.txt)')
