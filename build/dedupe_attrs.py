"""Makes a library's res/values files readable by aapt 1: drops a repeated <attr> in a <declare-styleable> and the
format of a framework (android:) attr, which aapt 1 takes as a second definition."""
import os, re, sys
for root, _, files in os.walk(sys.argv[1]):
    for f in files:
        if not f.endswith('.xml') or 'values' not in root:
            continue
        path = os.path.join(root, f)
        text = open(path, encoding='utf-8').read()
        def dedupe(m):
            seen = set()
            def keep(a):
                name = a.group(1)
                if name in seen:
                    return ''
                seen.add(name)
                return a.group(0)
            return re.sub(r'<attr name="([^"]+)"[^>]*?/>', keep, m.group(0))
        text2 = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', text)
        new = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', dedupe, text2, flags=re.S)
        if new != text:
            open(path, 'w', encoding='utf-8').write(new)
